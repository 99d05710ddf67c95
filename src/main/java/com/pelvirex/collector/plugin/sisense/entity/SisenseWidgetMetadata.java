/*
 * Models a widget's metadata as named panels, each holding items that carry one JAQL element, all
 * filled by Gson. getAllJAQL flattens every panel's items into one list, in panel order and then
 * item order.
 */
package com.pelvirex.collector.plugin.sisense.entity;

import java.util.ArrayList;
import java.util.List;

public class SisenseWidgetMetadata {
    public class MetadataPanel {
        public class Item {
            private SisenseJAQL jaql;
            public Item() {
            }

            public SisenseJAQL getJaql() {
                return jaql;
            }
        }

        private ArrayList<Item> items;
        private String name;

        public ArrayList<Item> getItems() {
            return items;
        }

        public String getName() {
            return name;
        }
    }

    private ArrayList<MetadataPanel> panels;

    public SisenseWidgetMetadata() {
    }

    public ArrayList<MetadataPanel> getPanels() {
        return panels;
    }

    /**
     * Panels and each panel's items must be non-null, or the loops throw NullPointerException. An
     * item without a jaql adds a null entry.
     */
    public List<SisenseJAQL> getAllJAQL(){
        List<SisenseJAQL> res = new ArrayList<>();
        for(MetadataPanel panel : getPanels()){
            for (MetadataPanel.Item item : panel.getItems()){
                res.add(item.getJaql());
            }
        }
        return res;
    }
}

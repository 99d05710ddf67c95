package com.pelvirex.collector.plugin.sisense.mongo;

import com.pelvirex.collector.plugin.sisense.SisenseSettings;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Works directly on the Sisense MongoDB collections to give the configured user view access to
 * dashboards owned by others.
 */
public class MongoManager
{
    private MongoDatabase db;
    private SisenseSettings settings;

    public MongoManager(SisenseSettings settings)
    {
        this.settings = settings;
        // The client is never closed here; the manager keeps the connection for its lifetime.
        this.db = new MongoClient( settings.getMongoDBInstance(), settings.getMongoDBport() ).getDatabase(settings.getMongoDB());
    }

    public void shareDashboards() throws Exception
    {

        try
        {
            // Throws if no user matches the configured name, since get(0) on an empty list fails;
            // the outer catch turns that into IllegalArgumentException.
            ObjectId userObjectId = db.getCollection("users").find( new Document("userName", settings.getUsername())).into(new ArrayList<>()).get(0).getObjectId("_id");

            // First get dashboards owned by other users
            List<Document> mDashboards = db.getCollection("dashboards").find( new Document("userId", new Document("$ne", userObjectId))).into(new ArrayList<Document>());

            // Then select those dashboards which are not already shared with me
            List<Document> notSharedDashborads = getNotSharedDashboards(mDashboards, userObjectId);

            // Shares are pushed in the database first; the in-memory copies still hold the old
            // shares list, so the second loop adds the entry itself.
            for(Document doc : notSharedDashborads)
            {
                // Share the dashboard with me
                updateShares(doc, userObjectId);

            }

            // copy shared dashboards
            for(Document doc : notSharedDashborads)
            {
                // Editing entries in place keeps key order; the shares list gets the same view
                // entry that updateShares pushed.
                for(Map.Entry<String, Object> entry : doc.entrySet())
                {

                    if( entry.getKey().equals("shares") )
                    {
                        List<Document> o = (ArrayList<Document>)(entry.getValue());
                        Document d = new Document();
                        d.append("shareId", userObjectId).append("type", "user").append("rule", "view").append("subscribe", false);
                        o.add(d);
                        entry.setValue(o);
                    }
                    if( entry.getKey().equals("instanceType") )
                    {
                        entry.setValue("proxy");
                    }
                }

                // Proxy copies start with no default filters.
                doc.append("defaultFilters", null);
                // Drop the id so the proxy is inserted as a new document
                doc.remove("_id");

                // Copy duplicate widgets
                Object objectId = doc.get("oid");
                // Each widget is re-inserted without its _id, so the database assigns a new one
                // and the original widget remains.
                List<Document> widgets = db.getCollection("widgets").find(new Document("dashboardid", objectId)).into(new ArrayList<>());
                ArrayList<Document> docs = new ArrayList<>();
                for(Document d: widgets)
                {
                    d.remove("_id");
                    d.put("instanceType", "proxy");
                    docs.add(d);
                    db.getCollection("widgets").insertOne(d);
                }
                doc.append("widgets", docs);

                // insert the proxy dashboard
                db.getCollection("dashboards").insertOne(doc);
            }
        }
        catch(Exception ex)
        {
            // Any failure, including a missing user or a cast error, is reported with this generic
            // message and the cause is dropped.
            throw new IllegalArgumentException("Something wrong in sharing method");
        }

    }

    /**
     * Always returns true; no ownership lookup is made.
     */
    public boolean checkOwnership()
    {
        return true;
    }

    private void updateShares(Document doc, ObjectId userObjectId)
    {
        db.getCollection("dashboards").updateOne(new Document("_id", doc.get("_id")),
                new Document("$push", new Document("shares", new Document().append("shareId", userObjectId)
                                                                           .append("type", "user")
                                                                           .append("rule", "view")
                                                                           .append("subscribe", false)
                                                    )
                )
        );
    }

    /**
     * Keeps only dashboards with instanceType "owner" that have no share entry for the user. A
     * dashboard with no shares field or no instanceType raises a NullPointerException.
     */
    private List<Document> getNotSharedDashboards(List<Document> list, ObjectId userId)
    {
        List<Document> res = new ArrayList<Document>();
        boolean sharedForMe = false;
        for(Document doc : list)
        {
            List<Document> array = (ArrayList)doc.get("shares");

            for(Document d: array)
            {
                if( userId.equals( d.getObjectId("shareId")) )
                {
                    sharedForMe = true;
                    break;
                }
            }
            if( !sharedForMe & doc.get("instanceType").equals("owner")) res.add(doc);
            // Reset for the next dashboard, as the flag is declared outside the loop.
            sharedForMe = false;
        }
        return res;
    }




}

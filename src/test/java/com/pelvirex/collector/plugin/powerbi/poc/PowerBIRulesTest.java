package com.pelvirex.collector.plugin.powerbi.poc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIObjectReference;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIObjectReference.ObjectType;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Tile;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.TileData;
import com.pelvirex.collector.plugin.powerbi.poc.parse.Parser;
import com.pelvirex.collector.plugin.powerbi.poc.parse.PowerBIListDataReader;

/**
 * The rules the powerbi-poc jobs rest on: reading a tile's embed data into headers and rows, and parsing an
 * external_report_id into an object reference.
 */
public class PowerBIRulesTest {

	/** JSON written with backquotes for double quotes. */
	static String json(String text) {
		return text.replace('`', '"');
	}

	static TileData tileData(String config, String data) throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
			gzip.write(json(data).getBytes(UTF_8));
		}
		JsonObject embed = new JsonObject();
		embed.addProperty("type", 1);
		embed.addProperty("config", json(config));
		embed.addProperty("tileDataBinaryBase64Encoded", Base64.getEncoder().encodeToString(zipped.toByteArray()));
		String embedData = Base64.getEncoder().encodeToString(embed.toString().getBytes(UTF_8));
		return Parser.parse("{\"id\":\"t1\",\"embedData\":\"" + embedData + "\"}", Tile.class).getTileData();
	}

	static List<List<Object>> rows(TileData tileData) {
		PowerBIListDataReader reader = new PowerBIListDataReader(tileData.getHeader(), tileData.getData());
		List<List<Object>> rows = new ArrayList<>();
		for (List<Object> row = reader.nextRow(); row != null; row = reader.nextRow()) {
			rows.add(row);
		}
		return rows;
	}

	@Test
	public void secondaryHierarchyIsCrossJoinedInSelectOrder() throws Exception {
		TileData tile = tileData("{`visual`:{`queryMetadata`:{`Select`:[{`Name`:`Sales.Region`,`Type`:2048},"
				+ "{`Name`:``,`Restatement`:`Year`,`Type`:3},{`Name`:`Sum(Sales.Amount)`,`Type`:1}]}}}",
				"{`descriptor`:{`Select`:[{`Kind`:1,`Value`:`G0`,`GroupKeys`:[{`Source`:{`Entity`:`Sales`,`Property`:`Region`}}]},"
						+ "{`Kind`:2,`Value`:`G1`},{`Kind`:2,`Value`:`M0`}]},`dsr`:{`DataShapes`:[{`Id`:`DS0`,"
						+ "`PrimaryHierarchy`:[{`Id`:`DM0`,`Instances`:["
						+ "{`Calculations`:[{`Id`:`G0`,`Value`:`'East'`}],`Intersections`:[{`Id`:`I0`,`Calculations`:[{`Id`:`M0`,`Value`:`1.5`}]},"
						+ "{`Id`:`I1`,`Calculations`:[{`Id`:`M0`,`Value`:`2.5`}]}]},"
						+ "{`Calculations`:[{`Id`:`G0`,`Value`:`'West'`}],`Intersections`:[{`Id`:`I0`,`Calculations`:[{`Id`:`M0`,`Value`:null}]},"
						+ "{`Id`:`I1`,`Calculations`:[{`Id`:`M0`,`Value`:`4`}]}]}]}],"
						+ "`SecondaryHierarchy`:[{`Id`:`DM1`,`Instances`:[{`Calculations`:[{`Id`:`G1`,`Value`:`2023L`}]},"
						+ "{`Calculations`:[{`Id`:`G1`,`Value`:`2024L`}]}]}]}]}}");
		assertEquals("[Sales.Region, Year, Sum(Sales.Amount)]", names(tile));
		assertEquals("[[East, 2023, 1.5], [East, 2024, 2.5], [West, 2023, null], [West, 2024, 4]]", rows(tile).toString());
		assertEquals("Sales.Region", tile.getFieldSources().get(0).asString());
	}

	@Test
	public void wrappedMembersDropAggregatesNullSelectsAndReformatDates() throws Exception {
		TileData tile = tileData("{`visual`:{`queryMetadata`:{`Select`:[{`Name`:`Sales.Region`,`Type`:2048},"
				+ "{`Name`:`Sales.Hidden`,`Type`:2048},{`Name`:`Sales.Sold`,`Type`:2048},{`Name`:`Count(Sales.Units)`,`Type`:3}]}}}",
				"{`data`:{`descriptor`:{`Select`:[{`Kind`:1,`Value`:`G0`},null,{`Kind`:2,`Value`:`G1`,`Format`:`G`},{`Kind`:2,`Value`:`M0`}]},"
						+ "`dsr`:{`DataShapes`:[{`Id`:`DS0`,`PrimaryHierarchy`:[{`Id`:`DM0`,`Instances`:["
						+ "{`Calculations`:[{`Id`:`G0`,`Value`:`'East'`}],`Members`:[{`Instances`:["
						+ "{`Calculations`:[{`Id`:`G1`,`Value`:`datetime'2024-01-05T10:30:00'`},{`Id`:`M0`,`Value`:`3L`}]},"
						+ "{`Calculations`:[{`Id`:`A0`,`Value`:`9L`}]}]}]}]}]}]}}}");
		assertEquals("[Sales.Region, Sales.Sold, Count(Sales.Units)]", names(tile));
		assertEquals("[[East, 2024-01-05 10:30:00, 3]]", rows(tile).toString());
	}

	@Test
	public void selectedColumnsAndDescriptorsMustPair() throws Exception {
		try {
			tileData("{`visual`:{`queryMetadata`:{`Select`:[{`Name`:`Sales.Region`,`Type`:2048}]}}}",
					"{`descriptor`:{`Select`:[{`Value`:`G0`},{`Value`:`M0`}]},`dsr`:{`DataShapes`:[]}}");
			fail("a column without its descriptor was read");
		} catch (MIRuntimeException e) {
			assertEquals("Headers and descriptors sizes mismatch", e.getMessage());
		}
	}

	static String names(TileData tile) {
		List<String> names = new ArrayList<>();
		for (TileData.TileDataHeader header : tile.getHeader()) {
			names.add(header.toHeaderEntry().getName());
		}
		return names.toString();
	}

	static PowerBIObjectReference reference(String id) {
		return (PowerBIObjectReference) new PowerBIObjectReference.PowerBIObjectReferenceParser().parse(null, null, null,
				"external_report_id", id);
	}

	@Test
	public void objectIdsParseIntoReferences() {
		PowerBIObjectReference tile = reference("/groups/me/dashboards/d-1/tiles/t_2");
		assertEquals(ObjectType.TILE, tile.getType());
		assertNull(tile.getWorkspaceId());
		assertEquals("d-1", tile.getDashboardId());
		assertEquals("t_2", tile.getTileId());

		PowerBIObjectReference table = reference("/groups/w1/datasets/ds1/tables/model&Sales 2024");
		assertEquals(ObjectType.TABLE, table.getType());
		assertEquals("w1", table.getWorkspaceId());
		assertEquals("ds1", table.getDatasetId());
		assertEquals("model", table.getTableSchema());
		assertEquals("Sales 2024", table.getTableName());

		assertEquals(ObjectType.DASHBOARD, reference("/dashboards/d1").getType());
		try {
			reference("dashboards/d1");
			fail("an id without its leading slash was read");
		} catch (IllegalArgumentException e) {
			assertEquals("Malformed PowerBI Object Reference: dashboards/d1", e.getMessage());
		}
	}
}

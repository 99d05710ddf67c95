/*
 * Deserializes a Base64 string holding a JSON tile envelope into a TileData. deserialize decodes
 * the envelope and reads its type. It returns a bare TileData carrying only that type when the
 * type is unsupported, the config or payload is absent, or the payload cannot be gunzipped.
 * Otherwise it pairs the config's visual/queryMetadata/Select entries by position with the
 * payload's descriptor Select entries to form headers. It then reads field sources and row data
 * from the payload. Static helpers build the single dsr DataShape recursively: hierarchies hold
 * row instances, and these hold calculations, intersections and nested member instances.
 */
package com.pelvirex.collector.plugin.powerbi.poc.parse;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.TileData;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.TileData.FieldSource;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.TileData.TileDataHeader;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.data.DataHierarchy;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.data.DataShape;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.data.DescriptorSelect;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.data.RowInstance;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.data.RowInstance.RowInstanceCalculation;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.data.RowInstance.RowInstanceIntersection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state besides the shared logger, and every helper is static, so one instance
 * can serve any number of deserialize calls.
 */
public class TileDataAdapter implements JsonDeserializer<TileData> {

	public static final Logger log = LoggerFactory.getLogger(TileDataAdapter.class);


	@Override
	public TileData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {

		// The element must be a JSON string. Its Base64 bytes become text through the platform
		// default charset, because new String(byte[]) names none.
		String embedDataStr = json.getAsString();
		byte[] base64 = Base64.decodeBase64(embedDataStr);
		String decodeStr = new String(base64);
		log.debug("Decoded: {}", decodeStr);

		JsonObject obj = Parser.getGson().fromJson(decodeStr, JsonObject.class);

		// The type is read before any checks, so every early return still reports which tile type
		// was met.
		int type = obj.getAsJsonObject().get("type").getAsInt();
		TileData res = new TileData(type);
		log.debug("PowerBI Tile type {}", type);

		// For example, type 5 is in the unsupported set, so the result carries only the type, with
		// no headers, sources or rows.
		if(!isSupportedType(type)) {
			log.warn("Cannot load data for tiles with type {}", type);
			return res;
		}

		if (!obj.has("config")) {
			log.warn("Cannot load data for tile. Config missed", type);
			return res;
		}

		String configStr = obj.getAsJsonObject().get("config").getAsString();
		log.debug("Config: {}", configStr);

		if (!obj.has("tileDataBinaryBase64Encoded")) {
			log.error("Cannot parse data. 'tileDataBinaryBase64Encoded' param not found");
			return res;
		}

		// Only a failed ungzip returns quietly here. Later parse problems are raised as
		// MIRuntimeException instead.
		String unzipped;
		try {
			String encDataStr = obj.getAsJsonObject().get("tileDataBinaryBase64Encoded").getAsString();
			unzipped = ungzip(encDataStr);
			log.warn("Unzipped: {}", unzipped);
		} catch (IOException e) {
			log.error("Cannot parse data. {}", e);
			return res;
		}

		JsonObject dataObj = Parser.getGson().fromJson(unzipped, JsonObject.class);
		// The unzipped payload may wrap its content under a "data" object. When that key is
		// absent, the top-level object is used as is.
		dataObj = dataObj.has("data") ? dataObj.getAsJsonObject("data") : dataObj;

		JsonObject configObj = Parser.getGson().fromJson(configStr, JsonObject.class);
		List<JsonElement> selectedHeaders = Parser.getAllByPath(configObj, Arrays.asList("visual", "queryMetadata", "Select"));

		// Passing true keeps a null placeholder for each JSON null Select entry, so indexes stay
		// aligned with selectedHeaders for the size check and the loop below.
		List<DescriptorSelect> descriptorSelects = getSelects(dataObj, true);

		// This mismatch throws rather than returning a bare result, unlike the missing-input cases
		// above.
		if (descriptorSelects.size() != selectedHeaders.size()) {
			log.error("Headers and descriptors sizes mismatch: {} != {}", descriptorSelects.size(), selectedHeaders.size());
			throw new MIRuntimeException("Headers and descriptors sizes mismatch");
		}

		List<TileDataHeader> headers = new ArrayList<TileDataHeader>();
		// Example: with three descriptors where the middle one is null, only config entries 0 and
		// 2 become headers. This matches getData, which drops null descriptors, so header count
		// and column selects line up.
		for (int i = 0; i < descriptorSelects.size(); i++) {
			JsonElement selectedHeaderJson = selectedHeaders.get(i);
			if (descriptorSelects.get(i) == null) {
				log.warn("Header has no descriptor: {}", selectedHeaderJson);
			} else {
				headers.add(Parser.getGson().fromJson(selectedHeaderJson, TileDataHeader.class));
			}
		}
		log.debug("Headers found: {}", headers.size());
		log.warn("Headers: {}", headers);
		res.setHeader(headers);

		List<FieldSource> fieldSources = getFieldSources(dataObj);
		res.setFieldSources(fieldSources);

		List<List<String>> rows = getData(dataObj);
		res.setData(rows);

		return res;

	}

	private static JsonObject getDataModelById(JsonArray models, String id) {
		for (int i = 0; i < models.size(); i++) {
			JsonObject model = models.get(i).getAsJsonObject();
			if (model.getAsJsonPrimitive("Id").getAsString().equals(id)) {
				return model;
			}
		}
		return null;
	}

	/**
	 * Turns each descriptor Select entry into a DescriptorSelect. Value is required and its
	 * absence throws MIRuntimeException. Kind and Format are optional and are set only when
	 * present. JSON nulls become null list items only when includeNulls is true and are skipped
	 * otherwise.
	 */
	private static List<DescriptorSelect> getSelects(JsonObject dataObj, boolean includeNulls) {
		List<JsonElement> allSelects = Parser.getAllByPath(dataObj, "descriptor", "Select");

		List<DescriptorSelect> res = new ArrayList<DescriptorSelect>();
		for (JsonElement select : allSelects) {
			if (select.isJsonNull()) {
				log.warn("Null value in Select Descriptors");
				if (includeNulls) {
					res.add(null);
				}
				continue;
			}
			// A non-null entry that is not a JSON object makes Gson throw an IllegalStateException
			// here.
			JsonObject selectObj = select.getAsJsonObject();
			if (selectObj.has("Value")) {
				String value = selectObj.get("Value").getAsString();
				DescriptorSelect descriptor = new DescriptorSelect(value);
				if (selectObj.has("Kind")) {
					int kind = selectObj.get("Kind").getAsInt();
					descriptor.setKind(kind);
				} else {
					log.warn("Descriptor {} has no Kind", value);
				}
				if (selectObj.has("Format")) {
					String format = selectObj.get("Format").getAsString();
					descriptor.setFormat(format);
					log.warn("Format {}", format);
				}
				res.add(descriptor);
			} else {
				String msg = "Select descriptor value is missed";
				log.error(msg);
				throw new MIRuntimeException(msg);
			}
		}
		return res;
	}

	/**
	 * Uses the compacted select list, with nulls excluded, so each select drives one column of
	 * DataShape.getData. An empty list throws before the data shape is parsed.
	 */
	private static List<List<String>> getData(JsonObject dataObj) {
		List<DescriptorSelect> selects = getSelects(dataObj, false);
		if (selects.isEmpty()) {
			String msg = "Cannot parse data. Select descriptors not found";
			log.warn(msg);
			throw new MIRuntimeException(msg);
		}
		DataShape dataShape = getDataShape(dataObj);

		log.warn("Selects: {}", selects);
		List<List<String>> data = dataShape.getData(selects);
		// The column count is read from the first row; an empty result logs zero columns.
		log.debug("Data size {} x {}", data.size(), data.isEmpty() ? 0 : data.get(0).size());

		return data;
	}

	private static DataShape getDataShape(JsonObject dataObj) {
		List<JsonElement> dataShapesJson = Parser.getAllByPath(dataObj, "dsr", "DataShapes");
		// Zero or several DataShapes both fail, and the message includes the count found.
		if (dataShapesJson.size() != 1) {
			String msg = String.format("Can parse data only from single DataShape. DataShapes found: %s", dataShapesJson.size());
			log.warn(msg);
			throw new MIRuntimeException(msg);
		}

		JsonObject dataShapeJson = dataShapesJson.get(0).getAsJsonObject();
		String id = dataShapeJson.getAsJsonPrimitive("Id").getAsString();
		List<DataHierarchy> primaryHierarchy = getDataHierarchies(dataShapeJson, "PrimaryHierarchy");
		List<DataHierarchy> secondaryHierarchy = getDataHierarchies(dataShapeJson, "SecondaryHierarchy");

		DataShape dataShape = new DataShape(id, primaryHierarchy, secondaryHierarchy);
		return dataShape;
	}

	/**
	 * Builds one DataHierarchy per element found under the given tag. Each element needs an Id,
	 * and its Instances are parsed recursively.
	 */
	private static List<DataHierarchy> getDataHierarchies(JsonObject dataShapeJson, String hierarchyTag) {
		List<JsonElement> hierarchiesJson = Parser.getAllByPath(dataShapeJson, hierarchyTag);
		List<DataHierarchy> hierarchies = new ArrayList<>();
		for (JsonElement hierarchyJson: hierarchiesJson) {
			JsonObject hierarchyObj = hierarchyJson.getAsJsonObject();
			String id = hierarchyObj.getAsJsonPrimitive("Id").getAsString();
			List<RowInstance> rowInstances = getRowInstances(hierarchyObj);

			hierarchies.add(new DataHierarchy(id, rowInstances));
		}
		return hierarchies;
	}

	private static List<RowInstance> getRowInstances(JsonObject hierarchyObj) {
		List<JsonElement> instances = Parser.getAllByPath(hierarchyObj, "Instances");
		return getRowInstances(instances);
	}

	/**
	 * For each instance, this collects its Calculations and Intersections. It then parses each
	 * object in Members as a node with its own Instances, calling back through the overload above.
	 * Nesting therefore recurses to any depth.
	 */
	private static List<RowInstance> getRowInstances(List<JsonElement> instances) {
		List<RowInstance> rowInstances = new ArrayList<>();
		for(JsonElement instance: instances) {
			List<JsonElement> calculationsJson = Parser.getAllByPath(instance, "Calculations");
			List<RowInstanceCalculation> calculations = toRowInstanceCalculations(calculationsJson);

			List<JsonElement> intersectionsJson = Parser.getAllByPath(instance, "Intersections");
			List<JsonElement> membersJson = Parser.getAllByPath(instance, "Members");

			List<RowInstanceIntersection> intersections = toRowInstanceIntersections(intersectionsJson);
			List<RowInstance> members = new ArrayList<>();

			for (JsonElement memberJson: membersJson) {
				if (memberJson.isJsonObject()) {

					List<RowInstance> memberRowInstances = getRowInstances(memberJson.getAsJsonObject());
					for (RowInstance memberRowInstance: memberRowInstances) {

						// Only nested member instances are filtered for aggregation. Instances at
						// the level passed in are all kept.
						if (!memberRowInstance.isAggregation()) {
							members.add(memberRowInstance);
						} else {
							log.debug("Aggregation rowInstance skipped");
						}
					}

				} else {
					// A non-object member is logged and skipped, so the instance is still built
					// with the members that did parse.
					log.error("Invalid Member field content");
				}
			}

			rowInstances.add(new RowInstance(calculations, intersections, members));
		}

		return rowInstances;
	}

	/**
	 * Each intersection object needs an Id. Its nested Calculations are converted the same way as
	 * an instance's own calculations.
	 */
	private static List<RowInstanceIntersection> toRowInstanceIntersections(List<JsonElement> jsonElements) {
		List<RowInstanceIntersection> res = new ArrayList<>();
		for (JsonElement jsonElement: jsonElements) {
			JsonObject interObj = jsonElement.getAsJsonObject();
			String id = interObj.getAsJsonPrimitive("Id").getAsString();
			List<JsonElement> calculationsJson = Parser.getAllByPath(jsonElement, "Calculations");
			List<RowInstanceCalculation> calculations = toRowInstanceCalculations(calculationsJson);
			res.add(new RowInstanceIntersection(id, calculations));
		}
		return res;
	}

	private static List<RowInstanceCalculation> toRowInstanceCalculations(List<JsonElement> jsonElements) {
		List<RowInstanceCalculation> res = new ArrayList<>();
		for (JsonElement jsonElement: jsonElements) {
			JsonObject calcObj = jsonElement.getAsJsonObject();
			String id = calcObj.getAsJsonPrimitive("Id").getAsString();
			JsonElement valueJson = calcObj.get("Value");
			// A JSON null Value becomes a Java null, not the text "null". Numbers and booleans
			// become their string form.
			String value = valueJson.isJsonNull() ? null : valueJson.getAsString();

			res.add(new RowInstanceCalculation(id, value));
		}
		return res;
	}

	private static List<FieldSource> getFieldSources(JsonObject dataObj) {

		// Sources are gathered in a fixed order: Select GroupKeys first, then Primary grouping
		// keys, then Secondary grouping keys. The resulting list follows that order.
		List<JsonElement> allSources = Parser.getAllByPath(dataObj, Arrays.asList("descriptor", "Select", "GroupKeys", "Source"));
		allSources.addAll(Parser.getAllByPath(dataObj, Arrays.asList("descriptor", "Expressions", "Primary", "Groupings", "Keys", "Source")));
		allSources.addAll(Parser.getAllByPath(dataObj, Arrays.asList("descriptor", "Expressions", "Secondary", "Groupings", "Keys", "Source")));

		List<FieldSource> res = new ArrayList<>();
		for (JsonElement elem: allSources) {
			// Each Source element is mapped onto FieldSource by Gson field binding.
			res.add(Parser.getGson().fromJson(elem, FieldSource.class));
		}

		for (FieldSource source: res) {

		}

		return res;
	}

	private static String getModelId(JsonObject dataObj) {
		JsonObject descriptor = dataObj.getAsJsonObject("descriptor");
		if (descriptor == null) {
			return null;
		}
		JsonObject expressions = descriptor.getAsJsonObject("Expressions");
		if (expressions == null) {
			return null;
		}
		JsonObject Primary = expressions.getAsJsonObject("Primary");
		if (Primary == null) {
			return null;
		}
		JsonArray Groupings = Primary.getAsJsonArray("Groupings");
		if (Groupings == null || Groupings.size() != 1) {
			return null;
		}
		try {
			return Groupings.get(0).getAsJsonObject().get("Member").getAsString();
		} catch (NullPointerException npe) {
			return null;
		}
	}

	/**
	 * Reverses the payload encoding: it Base64-decodes, gunzips and reads the bytes as UTF-8. The
	 * try-with-resources block closes the gzip stream even when reading fails. Input that is not
	 * gzip data raises IOException.
	 */
	public static String ungzip(String base64) throws IOException {
		byte[] enc = Base64.decodeBase64(base64);
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(enc))) {
			String s = IOUtils.toString(gzip, "UTF-8");
			return s;
		}
	}

	/**
	 * Returns false only for 2, 3, 5 and 6. Every other int, including 0 and negatives, counts as
	 * supported.
	 */
	public static boolean isSupportedType(int type) {
		int[] notSupported = {2,3,5,6}; // tile types whose data is not loaded
		for (int ns: notSupported) {
			if (ns == type) {
				return false;
			}
		}
		return true;
	}
}

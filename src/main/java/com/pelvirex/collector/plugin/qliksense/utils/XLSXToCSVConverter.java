package com.pelvirex.collector.plugin.qliksense.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Turns the first sheet of an XLSX export (what the server gives for charts it cannot export as
 * CSV) into comma-separated text, one line per row, cells as the workbook formats them. A cell
 * holding a comma, a quote or a line break is quoted, its quotes doubled.
 */
public class XLSXToCSVConverter {

	public InputStream convertToCSV(InputStream xlsx) throws IOException {
		StringBuilder csv = new StringBuilder();
		DataFormatter formatter = new DataFormatter();
		try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx)) {
			Sheet sheet = workbook.getSheetAt(0);
			for (Row row : sheet) {
				for (int i = 0; i < row.getLastCellNum(); i++) {
					Cell cell = row.getCell(i);
					String text = cell == null ? "" : formatter.formatCellValue(cell);
					if (text.matches("(?s).*[,\"\r\n].*")) {
						text = "\"" + text.replace("\"", "\"\"") + "\"";
					}
					csv.append(i == 0 ? "" : ",").append(text);
				}
				csv.append('\n');
			}
		}
		return new ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8));
	}
}

package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Part of the report stand-ins (SsrsServer, TableauServer): a table stored as CSV in stubs/data,
 * kept to the rows whose columns hold the requested values, and written back as CSV or drawn as a
 * PNG or a PDF page (each table as text rows with a bar of its last numeric column).
 */
public class TableViews {
	public final List<String> header;
	public final List<List<String>> rows;

	public TableViews(List<String> header, List<List<String>> rows) {
		this.header = header;
		this.rows = rows;
	}

	public static TableViews read(File csv) throws IOException {
		List<List<String>> lines = new ArrayList<>();
		for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				lines.add(parseLine(line));
			}
		}
		return new TableViews(lines.get(0), new ArrayList<>(lines.subList(1, lines.size())));
	}

	static List<String> parseLine(String line) {
		List<String> cells = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				cell.append('"');
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				cells.add(cell.toString());
				cell.setLength(0);
			} else {
				cell.append(c);
			}
		}
		cells.add(cell.toString());
		return cells;
	}

	/**
	 * Rows whose value in each named column is one of the given values; names that are no column
	 * of this table (case-insensitive) don't filter it.
	 */
	public TableViews filter(Map<String, List<String>> valuesByColumn) {
		List<List<String>> kept = new ArrayList<>();
		for (List<String> row : rows) {
			boolean keep = true;
			for (Map.Entry<String, List<String>> entry : valuesByColumn.entrySet()) {
				int column = columnIndex(entry.getKey());
				if (column >= 0 && !entry.getValue().contains(row.get(column))) {
					keep = false;
				}
			}
			if (keep) {
				kept.add(row);
			}
		}
		return new TableViews(header, kept);
	}

	public int columnIndex(String name) {
		for (int i = 0; i < header.size(); i++) {
			if (header.get(i).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public String toCsv() {
		StringBuilder csv = new StringBuilder();
		appendCsvLine(csv, header);
		for (List<String> row : rows) {
			appendCsvLine(csv, row);
		}
		return csv.toString();
	}

	private static void appendCsvLine(StringBuilder csv, List<String> cells) {
		for (int i = 0; i < cells.size(); i++) {
			String cell = cells.get(i);
			if (cell.contains(",") || cell.contains("\"")) {
				cell = '"' + cell.replace("\"", "\"\"") + '"';
			}
			csv.append(i == 0 ? "" : ",").append(cell);
		}
		csv.append("\r\n");
	}

	/** Index of the last column whose every value is a number, or -1. */
	private int measureColumn() {
		for (int column = header.size() - 1; column >= 0; column--) {
			boolean numeric = !rows.isEmpty();
			for (List<String> row : rows) {
				numeric &= row.get(column).matches("-?\\d+(\\.\\d+)?");
			}
			if (numeric) {
				return column;
			}
		}
		return -1;
	}

	private double maxMeasure(int column) {
		double max = 0;
		for (List<String> row : rows) {
			max = Math.max(max, Double.parseDouble(row.get(column)));
		}
		return max == 0 ? 1 : max;
	}

	/** The tables under their titles, one below the other, on a white image of the given size. */
	public static byte[] png(String title, Map<String, TableViews> sections, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		int lines = 1;
		for (TableViews table : sections.values()) {
			lines += table.rows.size() + 3;
		}
		int lineHeight = Math.max(12, Math.min(height / (lines + 1), width / 40));
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, lineHeight * 3 / 4));
		g.setColor(Color.BLACK);
		int y = lineHeight;
		g.drawString(title, lineHeight / 2, y);
		int cellWidth = width / 2 / Math.max(1, maxColumns(sections));
		for (Map.Entry<String, TableViews> section : sections.entrySet()) {
			TableViews table = section.getValue();
			y += lineHeight * 2;
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, lineHeight * 2 / 3));
			g.drawString(section.getKey(), lineHeight / 2, y);
			y += lineHeight;
			drawRow(g, table.header, lineHeight / 2, y, cellWidth);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, lineHeight * 2 / 3));
			int measure = table.measureColumn();
			for (List<String> row : table.rows) {
				y += lineHeight;
				drawRow(g, row, lineHeight / 2, y, cellWidth);
				if (measure >= 0) {
					int bar = (int) ((width / 2 - lineHeight) * Double.parseDouble(row.get(measure)) / table.maxMeasure(measure));
					g.setColor(new Color(60, 110, 180));
					g.fillRect(width / 2, y - lineHeight * 2 / 3, bar, lineHeight * 2 / 3);
					g.setColor(Color.BLACK);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static int maxColumns(Map<String, TableViews> sections) {
		int max = 0;
		for (TableViews table : sections.values()) {
			max = Math.max(max, table.header.size());
		}
		return max;
	}

	private static void drawRow(Graphics2D g, List<String> cells, int x, int y, int cellWidth) {
		for (int i = 0; i < cells.size(); i++) {
			g.drawString(cells.get(i), x + i * cellWidth, y);
		}
	}

	/** The tables under their titles as text lines on letter-sized PDF pages. */
	public static byte[] pdf(String title, Map<String, TableViews> sections) throws IOException {
		List<String> lines = new ArrayList<>();
		lines.add("# " + title);
		for (Map.Entry<String, TableViews> section : sections.entrySet()) {
			lines.add("");
			lines.add("# " + section.getKey());
			lines.add(String.join("    ", section.getValue().header));
			for (List<String> row : section.getValue().rows) {
				lines.add(String.join("    ", row));
			}
		}
		PDDocument document = new PDDocument();
		try {
			PDPageContentStream content = null;
			float y = 0;
			for (String line : lines) {
				if (y < 60) {
					if (content != null) {
						content.endText();
						content.close();
					}
					PDPage page = new PDPage(PDPage.PAGE_SIZE_LETTER);
					document.addPage(page);
					content = new PDPageContentStream(document, page);
					content.beginText();
					content.moveTextPositionByAmount(50, y = 740);
				}
				boolean heading = line.startsWith("# ");
				content.setFont(heading ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, heading ? 14 : 10);
				content.drawString(heading ? line.substring(2) : line);
				content.moveTextPositionByAmount(0, -18);
				y -= 18;
			}
			content.endText();
			content.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		} catch (org.apache.pdfbox.exceptions.COSVisitorException e) {
			throw new IOException(e);
		} finally {
			document.close();
		}
	}
}

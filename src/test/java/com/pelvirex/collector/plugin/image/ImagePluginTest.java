package com.pelvirex.collector.plugin.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvirex.collector.Cli;
import com.sun.net.httpserver.HttpServer;

import stubs.RenderService;

/**
 * The image plugin's getImage through its Main and data-collector, against the render-service stand-in and a
 * page served here.
 */
public class ImagePluginTest {
	static HttpServer renderService;
	static HttpServer pages;

	@BeforeClass
	public static void start() throws Exception {
		renderService = RenderService.start(0);
		pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pages.createContext("/report.html", exchange -> {
			byte[] page = "<html><body style=\"margin:0;background:#3366cc\"><h1>Sales</h1></body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		pages.start();
	}

	@AfterClass
	public static void stop() {
		renderService.stop(0);
		pages.stop(0);
	}

	static String connection(String endpointPath, String extra) {
		return "{\"uri\":\"http://127.0.0.1:" + pages.getAddress().getPort() + "/report.html\",\"endpoint\":\"http://127.0.0.1:"
				+ renderService.getAddress().getPort() + endpointPath + "\"" + extra + "}";
	}

	static JsonObject main(String connection, String query) throws Exception {
		Cli cli = Cli.run(null, new ArrayList<>(), Main.class.getName(), "-p", connection, "-q", query);
		return cli.json();
	}

	static BufferedImage image(JsonObject result) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(result.get("image").getAsString())));
	}

	@Test
	public void mainPrintsAScreenshotOfThePageAtThePostedSize() throws Exception {
		BufferedImage image = image(main(connection("", ",\"image_width\":\"320\",\"image_height\":\"200\""),
				"{\"query\":\"\",\"fetch_type\":\"image\"}"));
		assertEquals(320, image.getWidth());
		assertEquals(200, image.getHeight());
		assertEquals(0x3366cc, image.getRGB(300, 190) & 0xffffff);
	}

	@Test
	public void dataCollectorRunsThePluginByItsType() throws Exception {
		JsonObject request = new JsonParser().parse(connection("", "")).getAsJsonObject();
		request.addProperty("type", "image");
		request.addProperty("fetch_type", "image");
		request.addProperty("query", "");
		request.add("pluginProperties", new JsonParser().parse("{\"endpoint\":" + request.remove("endpoint") + "}"));
		Cli cli = Cli.dataCollector("-q", request.toString());
		BufferedImage image = image(new JsonParser().parse(cli.out).getAsJsonObject());
		assertEquals(940, image.getWidth());
		assertEquals(520, image.getHeight());
	}

	@Test
	public void errorStatusAndOtherCommandsGiveErrorJson() throws Exception {
		assertEquals("{\"error\":\"HTTP/1.1 404 Not Found\"}",
				main(connection("/missing", ""), "{\"query\":\"\",\"fetch_type\":\"image\"}").toString());
		assertEquals("{\"error\":\"The image plugin only responds to the getImage command\"}",
				main(connection("", ""), "{\"query\":\"\"}").toString());
	}
}

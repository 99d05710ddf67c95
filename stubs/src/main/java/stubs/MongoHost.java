package stubs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bson.Document;

/**
 * Stand-in MongoDB host for the mongodb plugin: mongo-java-server's in-memory backend on 127.0.0.1, seeded with
 * the documents stored under a folder as {@code <database>/<collection>.json}, each a JSON array of documents
 * (MongoDB extended JSON, e.g. {"$date": "..."} for dates). Usage: MongoHost [port [data folder]]; port 0 or none
 * takes a free one, the folder defaults to stubs/data/mongodb. It prints the port it serves.
 */
public class MongoHost {
	public static MongoServer start(int port, File dataDir) throws IOException {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		try (MongoClient client = MongoClients.create(server.getConnectionString())) {
			for (File database : dataDir.listFiles(File::isDirectory)) {
				for (File collection : database.listFiles((dir, name) -> name.endsWith(".json"))) {
					String json = new String(Files.readAllBytes(collection.toPath()), StandardCharsets.UTF_8);
					List<Document> documents = Document.parse("{\"documents\": " + json + "}").getList("documents", Document.class);
					client.getDatabase(database.getName()).getCollection(collection.getName().replaceFirst("\\.json$", ""))
							.insertMany(documents);
				}
			}
		}
		return server;
	}

	public static void main(String[] args) throws IOException {
		MongoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				new File(args.length > 1 ? args[1] : "stubs/data/mongodb"));
		System.out.println(server.getLocalAddress().getPort());
	}
}

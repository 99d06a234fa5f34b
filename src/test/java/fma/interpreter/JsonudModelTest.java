/*
 * Tests JsonudModel on literal JSON and against an in-memory MongoDB server. The second
 * constructor flag marks a wrapped model: toJson(true, false) then returns the model field, or the
 * whole object when there is none, and getFreshId reads the wrapper's freshId. The database test
 * round-trips a model through save and reload.
 */
package fma.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;

public class JsonudModelTest {

    @Test
    public void parsesObjectsArraysAndWrappers() throws Exception {
        JsonudModel object = new JsonudModel("{\"_id\":1,\"name\":\"a\"}", false);
        assertTrue(object.hasSingleRootObject());
        assertEquals("{\"_id\":1,\"name\":\"a\"}", object.toJson(false, false));

        JsonudModel array = new JsonudModel("[{\"_id\":1},{\"_id\":2}]", false);
        assertFalse(array.hasSingleRootObject());
        assertEquals(2, array.getRootObjectArray().size());

        JsonudModel wrapped = new JsonudModel(
            "{\"_id\":{\"$oid\":\"596fc41426cbf94188725335\"},\"freshId\":4,\"model\":{\"_id\":1}}", true);
        assertEquals(4, wrapped.getFreshId());
        assertEquals("{\"_id\":1}", wrapped.toJson(true, false));

        JsonudModel generated = new JsonudModel("{\"_id\":1}", true);
        assertEquals("{\"_id\":1}", generated.toJson(true, false));
        // setModelWrapper replaces the wrapper, so the next toJson reads the new one.
        generated.setModelWrapper(Collections.<String, Object>singletonMap("_id", 2));
        assertEquals("{\"_id\":2}", generated.toJson(true, false));
    }

    @Test
    public void loadsAndSavesAModelInMongoDb() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port, which is read back from the bound address.
        server.bind("127.0.0.1", 0);
        InetSocketAddress address = server.getLocalAddress();
        String uri = "mongodb://127.0.0.1:" + address.getPort();
        try (MongoClient client = new MongoClient("127.0.0.1", address.getPort())) {
            ObjectId id = new ObjectId();
            MongoCollection<Document> col = client.getDatabase("db").getCollection("models");
            // freshId is stored as the string "2", yet getFreshId must return the number 2.
            col.insertOne(new Document("_id", id).append("freshId", "2").append("model", new Document("_id", 1).append("age", 2)));

            JsonudModel model = new JsonudModel(uri, "db", "models", id.toHexString());
            assertEquals(2, model.getFreshId());
            assertEquals("{\"_id\":1,\"age\":2}", model.toJson(true, false));
            // Only the model field of the root object is changed before saving, and the reload
            // must see age 3.
            model.getRootObject().put("model", new Document("_id", 1).append("age", 3));
            model.saveJson();

            JsonudModel reloaded = new JsonudModel(uri, "db", "models", id.toHexString());
            assertEquals("{\"_id\":1,\"age\":3}", reloaded.toJson(true, false));
            reloaded.closeConnection();
        } finally {
            // The server is shut down even when an assertion fails; the client is closed first by
            // try-with-resources.
            server.shutdown();
        }
    }
}

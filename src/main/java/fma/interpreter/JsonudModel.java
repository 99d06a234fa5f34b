package fma.interpreter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.util.JSON;

import fma.jsonud.JsonUDException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bson.BSONObject;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * JSON Model wrapper for Maude
 * 
 * 
 *
 */
public class JsonudModel {

    // "wrapper": JSON model with id and nested JSON model
    //	{
    //	 "_id": {"$oid": "596fc41426cbf94188725335"},
    //	 "freshId" : 0,
    //	 "model" : {
    //       "entity 1" : {
    //         "attr 1.1" : 1,
    //         "rel1.2" : "destination entity 2"
    //       },
    //       "entity 2" : { 
    //         "attr 2.1" : 2.5
    //       }
    //     }
    //	}

    // this field indicates whether this class encapsulates a JSON object nested within a wrapper
    private boolean hasWrapper;
    private String dbName;
    private String colName;
    private String rootId;
    private Document modelWrapperDocument;
    private Map<String, Object> rootObject;
    private List<Map<String, Object>> rootObjectArray;
    private int freshId = 0;
    MongoClient mongoClient;

    /**
     * Creates a new JsonUD nested object from a JSON of objects
     * 
     * @param jsonString the JSON-encoded object
     * @param withWrapper whether the object has a wrapper with extra metadata (e.g. freshId)
     * @throws JsonParseException
     * @throws IOException
     */
    public JsonudModel(String jsonString, boolean withWrapper)
        throws JsonParseException, IOException {
        hasWrapper = withWrapper;

        if (withWrapper) {

            rootObject = initializeObjectWrapper(jsonString);
            freshId = (int)rootObject.get("freshId");

        } else {

            ObjectMapper mapper = new ObjectMapper();

            // first, try to load the JSON as an object
            try {
                rootObject = mapper.readValue(jsonString, Map.class);
            } catch (Exception e) {

                // then, try to load the JSON an array
                try {
                    rootObjectArray = mapper.readValue(jsonString, List.class);
                } catch (Exception e2) {
                    // this is a broken array; we fix it
                    jsonString = "{ \"dummyArray\": " + jsonString + "}";
                    Map<String, Object> parsedDoc = mapper.readValue(jsonString, Map.class);
                    rootObjectArray = (List<Map<String, Object>>)parsedDoc.get("dummyArray");
                }

            }
        }

    }

    /**
     * Creates a new JsonUD model with a wrapper, previously stored in MongoDB
     * 
     * @param mongoClientURI
     * @param dbName
     * @param colName
     * @param rootId
     * @throws JsonUDException
     * @throws JsonParseException
     * @throws IOException
     */
    public JsonudModel(String mongoClientURI, String dbName, String colName, String rootId)
        throws JsonUDException, JsonParseException, IOException {

        MongoClientURI connectionString = new MongoClientURI(mongoClientURI);
        mongoClient = new MongoClient(connectionString);
        MongoDatabase db = mongoClient.getDatabase(dbName);
        MongoCollection<Document> col = db.getCollection(colName);
        if (col == null) {
            throw new JsonUDException(
                "Collection " + colName + " not found: please check that the argument <model> is correct.");
        }

        BasicDBObject filter = new BasicDBObject();
        try {
            filter.append("_id", new ObjectId(rootId));
        } catch (IllegalArgumentException e) {
            mongoClient.close();
            throw e;
        }
        Document object = col.find(filter).first();

        if (object == null) {
            mongoClient.close();
            throw new JsonUDException(
                "Model " + rootId + "not found: please check that the argument <model> is correct.");
        }

        this.dbName = dbName;
        this.colName = colName;
        this.rootId = rootId;

        rootObject = initializeObjectWrapper(object.toJson());

        // store wrapper (top-level document structure, including $oid and freshId)
        modelWrapperDocument = new Document(rootObject);

        // get freshId
        freshId = Integer.valueOf(String.valueOf(modelWrapperDocument.get("freshId")));

    }

    public void setModelWrapper(String modelString) throws JsonParseException, JsonMappingException, IOException {
        ObjectMapper mapper = new ObjectMapper();

        Map<String, Object> model = mapper.readValue(modelString, Map.class);

        setModelWrapper(model);
    }

    public void setModel(String json) {
        ObjectMapper mapper = new ObjectMapper();

        // first, try to load the JSON as an object
        try {
            rootObject = mapper.readValue(json, Map.class);
        } catch (Exception e) {

            // then, try to load the JSON an array
            try {
                rootObjectArray = mapper.readValue(json, List.class);
            } catch (Exception e2) {
                throw new IllegalArgumentException(e2);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void setModelWrapper(Map<String, Object> model) throws JsonParseException, IOException {
        rootObject = initializeObjectWrapper(model);
        freshId = (int)rootObject.get("freshId");

        if (modelWrapperDocument != null) {
            modelWrapperDocument = new Document(rootObject);
        }
    }

    public String toJson(Boolean modelOnly, Boolean prettyPrint) throws JsonProcessingException {
        String result = "";
        if (rootObject != null) {
            Object m = rootObject;
            if (modelOnly) {
                m = rootObject.get("model");
            }
            ObjectMapper mapper = new ObjectMapper();
            if (prettyPrint) {
                result = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(m);
            } else {
                result = mapper.writer().writeValueAsString(m);
            }
        } else if (rootObjectArray != null) {
            ObjectMapper mapper = new ObjectMapper();
            if (prettyPrint) {
                result = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootObjectArray);
            } else {
                result = mapper.writer().writeValueAsString(rootObjectArray);
            }
        }
        return result;
    }

    public void setFreshId(int id) {
        freshId = id;
        rootObject.put("freshId", id);
    }

    public void saveJson() throws Exception {
        if (mongoClient == null) {
            throw new JsonUDException("MongoClient not initialized.");
        }
        MongoDatabase db = mongoClient.getDatabase(dbName);
        try {
            // try to extract the model from the collection
            MongoCollection<Document> col = db.getCollection(colName);
            if (col == null) {
                throw new Exception(
                    "Collection " + colName + " not found: please check that the argument <model> is correct.");
            }

            BasicDBObject filter = new BasicDBObject();
            filter.append("_id", new ObjectId(rootId));

            // replace model
            BSONObject bson = (BSONObject)JSON.parse(toJson(true, false));
            col.findOneAndUpdate(filter, new Document("$set", new Document("model", bson)));

            // take the rootId from the wrapper's id
            rootId = ((Map<String, String>)modelWrapperDocument.get("_id")).get("$oid");
        } catch (Exception e) {
            throw new JsonUDException(e.getMessage());
        } finally {
            mongoClient.close();
        }
    }

    public void closeConnection() {
        mongoClient.close();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> initializeObjectWrapper(String json) throws JsonParseException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> result;
        // the first object we check if it is an actual Object or array
        try {
            Map<String, Object> map = mapper.readValue(json, Map.class);
            result = initializeObjectWrapper(map);
        } catch (Exception e) {
            List<Map<String, Object>> list = mapper.readValue(json, List.class);
            result = initializeListObjectWrapper(list);
        }
        return result;

    }

    private Map<String, Object> initializeListObjectWrapper(List<Map<String, Object>> list)
        throws JsonParseException, IOException {

        ObjectId oid = new ObjectId();
        // add ID as ObjectId
        Document d = new Document().append("_id", oid);
        // add freshId
        d.append("freshId", 0);
        // add model
        d.append("model", list);

        @SuppressWarnings("unchecked")
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> result = mapper.readValue(d.toJson(), Map.class);

        return result;
    }

    private Map<String, Object> initializeObjectWrapper(Map<String, Object> doc)
        throws JsonParseException, IOException {
        Map<String, Object> result;
        if (hasWrapperObject(doc)) {
            result = doc;
        } else {
            ObjectId oid = new ObjectId();
            // add ID as ObjectId
            Document d = new Document().append("_id", oid);
            // add freshId
            d.append("freshId", oid.getTimestamp());
            // add model
            d.append("model", doc);

            @SuppressWarnings("unchecked")
            ObjectMapper mapper = new ObjectMapper();
            result = mapper.readValue(d.toJson(), Map.class);
        }

        return result;
    }

    private Boolean hasWrapperObject(Map<String, Object> doc) {
        Boolean found = false;

        if (doc.get("freshId") != null) {
            if (doc.get("_id") != null) {
                found = true;
            }
        }

        return found;
    }

    public Boolean hasSingleRootObject() {
        if (rootObject != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isHasWrapper() {
        return hasWrapper;
    }

    public Map<String, Object> getRootObject() {
        return rootObject;
    }

    public List<Map<String, Object>> getRootObjectArray() {
        return rootObjectArray;
    }

    public int getFreshId() {
        return freshId;
    }
}

/*
 * Builds, stores and searches text embeddings of approved, public solutions, grouped by helpdesk
 * portal. constructSolutionVectors switches the thread to each helpdesk in turn and fetches its
 * solutions through getAllSolutions. It splits each solution's keywords, title and description
 * into overlapping chunks, embeds every chunk with the shared Vectorize model, and writes one Kryo
 * file mapping portal ID to chunk ID to chunk text and embedding. search_chunks reads that file,
 * embeds a query and ranks the current portal's chunks. modifySolutionVectorUsingChunks adds or
 * removes one solution's chunks by reading, editing and rewriting the same file.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.nlp.signatureremoval.HTMLParser;
import com.zlabs.ml.wrapper.exception.MLException;
import com.zlabs.ml.wrapper.util.KryoWrapper;
import com.zlabs.nlp.Vectorize;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VectorSolutionSearch {

    private static final Logger LOGGER = Logger.getLogger(VectorSolutionSearch.class.getName());
    /**
     * Lazily created single instance, guarded by the class lock in getInstance.
     */
    private static VectorSolutionSearch vectorSolutionSearch = null;
    /**
     * One model instance shared by construction, search and incremental edits.
     */
    private Vectorize vector = null;

    /**
     * All paths are resolved from the server root directory when the instance is built.
     */
    private final String zia_home_path = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
    private final String multilingual_model_path = zia_home_path + File.separator + "multilingual_model";
    private final String vocab_path = multilingual_model_path + File.separator + "vocab.txt";
    private final String onnx_model_path = multilingual_model_path + File.separator + "model.onnx";
    private final String tokenizer_path = multilingual_model_path + File.separator + "tokenizer.model";
    private final String email_classifier_model_path = multilingual_model_path + File.separator + "classifier.onnx";
    private final String solutionVectorsPath = zia_home_path + File.separator + "bot" + File.separator + "solution_vectors";
    /**
     * Chunks advance by chunkSize - overlap = 900 characters, so neighbouring chunks share 100
     * characters.
     */
    private final int chunkSize = 1000;
    private final int overlap = 100;

    /**
     * Because this method is synchronized, the model loads at most once. If the constructor
     * throws, the field stays null and the next call tries again.
     */
    public static synchronized VectorSolutionSearch getInstance() throws Exception {
        if (vectorSolutionSearch == null) {
            vectorSolutionSearch = new VectorSolutionSearch();
        }
        return vectorSolutionSearch;
    }

    private VectorSolutionSearch() throws Exception {
        if (vector == null) {
            vector = new Vectorize(vocab_path, onnx_model_path, tokenizer_path, email_classifier_model_path, false);
        }
    }

    public void constructSolutionVectors() throws Exception {
        // First check if the file already exists, if yes, don't re-construct the vectors
        File file = new File(solutionVectorsPath + ".kryo.sz");
        if (file.exists()) {
            LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: Solution vectors file already exists. So, no need to construct the vectors again.");
            return;
        }

        // The previous helpdesk is saved so the finally block can restore it, since the loop
        // overwrites the thread's helpdesk for each portal.
        HashMap<Long, HashMap<String, Map>> portalBasedSolutionVectors = new HashMap<>();
        Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            // Construct solution vectors for each portal
            for (Iterator helpdeskid = helpdeskDetails.keySet().iterator(); helpdeskid.hasNext();) {
                Long helpdeskIdL = (Long) helpdeskid.next();
                // The helpdesk is set before getAllSolutions so that its list call runs with this
                // portal set on the thread.
                MDHThreadLocal.setHelpdeskId(helpdeskIdL);

                JSONArray solutions = getAllSolutions();
                long startTime = System.currentTimeMillis();

                HashMap<String, Map> solutionVectors = new HashMap<>();
                for (int i = 0; i < solutions.length(); i++) {
                    JSONObject solution = solutions.getJSONObject(i);
                    String id = solution.getString("id");
                    String title = solution.getString("title");

                    // getString throws if a field is absent or not a string. That exception is
                    // logged and rethrown below, which aborts the whole build. Keywords, by
                    // contrast, are optional and default to an empty string.
                    String description = solution.getString("description");

                    try {
                        // If HTML stripping fails, the raw description is still embedded rather
                        // than the solution being skipped.
                        description = HTMLParser.parseHTML(description);
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: Could not parse HTML so moving with un-parsed description", e);
                    }
                    String keywords = solution.optString("keywords", "");
                    // Example: keywords "vpn", title "Reset" and description "Steps" give "vpn
                    // Reset Steps". The two separators mean the text is never empty.
                    String query = keywords + " " + title + " " + description;

                    // Chunking the solution query if it is more than chunkSize
                    int chunkno = 1;
                    // Example with length 2500: the chunks are [0,1000), [900,1900) and
                    // [1800,2500), and the third reaches the end and breaks the loop. Text of 1000
                    // characters or less yields a single chunk.
                    for (int start = 0; start < query.length(); start += chunkSize - overlap) {
                        ArrayList<String> toBeVectorizedSolution = new ArrayList<>();
                        int end = Math.min(start + chunkSize, query.length());
                        String chunk = query.substring(start, end);
                        toBeVectorizedSolution.add(chunk);
                        // Chunk IDs look like "<id>_chunk_<n>". Deletion later finds a solution's
                        // chunks by this prefix.
                        String chunkid = id + "_chunk_" + (chunkno++);

                        // process returns one embedding per input string. Only one string is
                        // passed, so only element 0 is read.
                        @SuppressWarnings("unchecked")
                        ArrayList<Float> embedding = (ArrayList<Float>) vector.process(toBeVectorizedSolution).get(0);

                        Map chunkData = new HashMap<>();
                        chunkData.put("chunk", chunk);
                        chunkData.put("embedding", embedding);

                        // A repeated solution ID in the results overwrites the earlier chunks that
                        // have the same chunk numbers.
                        solutionVectors.put(chunkid, chunkData);
                        
                        // Without this break, text of exactly 1000 characters would produce a
                        // second chunk [900,1000) that lies entirely inside the first.
                        if(end == query.length()) {
                            break;
                        }
                    }
                }
                portalBasedSolutionVectors.put(helpdeskIdL, solutionVectors);
                long endTime = System.currentTimeMillis();
                LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: For portal {0}, Time taken to vectorize {1} solutions: {2} ms", new Object[]{helpdeskIdL, solutions.length(), (endTime - startTime)});
            }

            // Once constructed, save it in kryo file
            LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: Going to save the solution vectors to kryo file...");
            // The file is written only after every portal has been embedded. Any exception skips
            // the write, so no partial file is saved.
            KryoWrapper.objectToFile(solutionVectorsPath, portalBasedSolutionVectors);
            LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: Successfully saved the solution vectors to kryo file!");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZIA_Vector_Solution_Search:: Error in creating solution vectors", e);
            throw e;
        } finally {
            // Runs on success and failure alike, so the caller's thread keeps its original
            // helpdesk.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
        }
    }

    // Method to get the solutions
    public JSONArray getAllSolutions() throws Exception {
        //Get only the solutions which are approved and are visible to self-service users
        JSONArray solutionArray = new JSONArray();
        // Pages are fetched with a 1-based start index in steps of 5000: 1, 5001, 10001, and so
        // on.
        long startIndex = 1;
        boolean hasMoreRows;
        do {
            JSONArray fieldsReq = new JSONArray();
            fieldsReq.put("id");
            fieldsReq.put("title");
            fieldsReq.put("description");
            fieldsReq.put("keywords");

            JSONArray search_criteria = new JSONArray();

            JSONObject criteria1 = new JSONObject();
            criteria1.put("field", "approval_status");
            criteria1.put("condition", "=");
            // The criterion compares against the status ID of "Approved", converted to a string.
            criteria1.put("value", SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved").toString());
            criteria1.put("logical_operator", "and");

            JSONObject criteria2 = new JSONObject();
            criteria2.put("field", "is_public");
            criteria2.put("condition", "=");
            criteria2.put("value", "true");
            criteria2.put("logical_operator", "and");

            search_criteria.put(criteria1).put(criteria2);

            JSONObject listInfo = new JSONObject();
            listInfo.put("row_count", 5000);
            listInfo.put("get_total_count", true);
            listInfo.put("start_index", startIndex);
            listInfo.put("fields_required", fieldsReq);
            listInfo.put("search_criteria", search_criteria);

            // The flag is passed to the list call as transient data alongside the request.
            HashMap transientObj = new HashMap();
            transientObj.put("fromZia", true);

            Entity entity = Entity.getByName("solution");

            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entity.getName(), new JSONObject().put("list_info", listInfo), null, entity.getPath(), entity.getPluralName(), null,
                    true, false, null, null, transientObj, true, false);

            long status_code;
            // response_status can come back either as an array or as a single object. Both shapes
            // are read for status_code.
            Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");

            if (statusObj instanceof JSONArray) {
                status_code = ((JSONArray) statusObj).getJSONObject(0).getLong("status_code");
            } else {
                status_code = ((JSONObject) statusObj).getLong("status_code");
            }
            JSONObject apiResponse = apiRequest.er.getResultJSON(EntityOperation.GET);
            // Only a 2000 status adds rows. A page with another status contributes nothing, but
            // paging still continues according to has_more_rows.
            if (status_code == 2000) {
                // putAll appends this page's solutions to the accumulated array.
                solutionArray.putAll(apiResponse.optJSONArray(apiRequest.entity.getPluralName()));
            }
            startIndex += 5000;
            // The loop stops when the response's list_info reports that no rows remain.
            hasMoreRows = apiResponse.optJSONObject("list_info").getBoolean("has_more_rows");
        } while (hasMoreRows);
        return solutionArray;
    }
    
    /**
     * Returns up to topK chunks of the current portal whose score is at most threshold, closest
     * first. The file is read in full on every call.
     */
    public List<JSONObject> search_chunks(String query, double threshold, int topK) throws Exception {
        HashMap<Long, HashMap<String, Map>> portalBasedSolutionVectors;
        try {
            // A read failure surfaces as MLException and yields an empty result rather than an
            // error.
            portalBasedSolutionVectors = (HashMap<Long, HashMap<String, Map>>) KryoWrapper.fileToObject(solutionVectorsPath, HashMap.class);
        } catch (MLException mle) {
            LOGGER.log(Level.SEVERE, "ZIA_Vector_Solution_Search:: Could not read the solution vectors file. Please ensure that the solution vectors are constructed.");
            return new ArrayList<>();
        }
        
        Long currentPortal = MDHThreadLocal.getHelpdesk();
        // A portal with no stored vectors also yields an empty list.
        HashMap<String, Map> solutionVectorsInCurrentPortal = portalBasedSolutionVectors.get(currentPortal);
        if(solutionVectorsInCurrentPortal == null) {
            return new ArrayList<>();
        }
        ArrayList<String> queryTemp = new ArrayList<>();
        queryTemp.add(query);
        @SuppressWarnings("unchecked")
        ArrayList<Float> queryVector = (ArrayList<Float>) vector.process(queryTemp).get(0);

        List<JSONObject> similarChunks = new ArrayList<>();
        for (String id : solutionVectorsInCurrentPortal.keySet()) {
            Map datamap = solutionVectorsInCurrentPortal.get(id);
            @SuppressWarnings("unchecked")
            ArrayList<Float> data_embedding = (ArrayList<Float>) datamap.get("embedding");
            String data_chunk = (String) datamap.get("chunk");

            // The score is treated as a distance: lower means more similar, so matches are kept at
            // or below threshold and sorted ascending.
            double score = vector.getcosinedistance(queryVector, data_embedding);
            if (score <= threshold) {
                JSONObject chunkInfo = new JSONObject();
                chunkInfo.put("id", id);
                chunkInfo.put("chunk", data_chunk);
                chunkInfo.put("score", score);
                similarChunks.add(chunkInfo);
            }
        }
        
        similarChunks.sort(Comparator.comparingDouble(o -> o.getDouble("score")));
        // topK larger than the match count returns every match, and topK 0 returns none. A
        // negative topK makes subList throw.
        List<JSONObject> topKSimilarChunks = similarChunks.subList(0, Math.min(topK, similarChunks.size()));
        LOGGER.log(Level.FINE, "Similar chunks :: " + topKSimilarChunks);
        return topKSimilarChunks;
    }

    /**
     * Only "ADD" and "DELETE" change anything, and any other operation is ignored. For ADD, the
     * caller supplies the text to chunk, and it is used without HTML stripping or keyword
     * prefixing.
     */
    public void modifySolutionVectorUsingChunks(String id, String operation, String query, Long portalId) throws Exception {
        // Get the chunks of the solution and then vectorize them
        switch (operation) {
            case "ADD":
                HashMap<String, HashMap<String, Object>> bulkAddChunkData = new HashMap<>();
                int chunkno = 1;
                // This is the same 900-step, 1000-wide chunking as construction, so chunk IDs line
                // up with those built in bulk. An empty query produces no chunks.
                for (int start = 0; start < query.length(); start += chunkSize - overlap) {
                    ArrayList<String> queryToVectorize = new ArrayList<>();
                    int end = Math.min(start + chunkSize, query.length());
                    String chunk = query.substring(start, end);
                    queryToVectorize.add(chunk);
                    String chunkid = id + "_chunk_" + (chunkno++);
                    
                    @SuppressWarnings("unchecked")
                    ArrayList<Float> vectorizedQuery = (ArrayList<Float>) vector.process(queryToVectorize).get(0);

                    HashMap<String, Object> chunkData = new HashMap<>();
                    chunkData.put("chunk", chunk);
                    chunkData.put("embedding", vectorizedQuery);

                    bulkAddChunkData.put(chunkid, chunkData);
                    
                    if(end == query.length()) {
                        break;
                    }
                }
                // With no chunks, the map is empty, so the file is only re-read and rewritten.
                addChangesToKryoFile(bulkAddChunkData, portalId);
                break;
            case "DELETE":
                // Removes every chunk of this solution in the given portal.
                deleteChangesFromKryoFile(id, portalId);
                break;
            default:
                break;
        }
    }

    private void addChangesToKryoFile(HashMap<String, HashMap<String, Object>> bulkAddChunkData, Long portalId) throws Exception {
        reflectChangesInKryoFile(bulkAddChunkData, "", portalId);
    }

    private void deleteChangesFromKryoFile(String solutionIdToBeRemoved, Long portalId) throws Exception {
        reflectChangesInKryoFile(new HashMap<>(), solutionIdToBeRemoved, portalId);
    }

    /**
     * Performs read, modify, then write on the whole file. synchronized on the singleton
     * serializes these updates within this instance, so concurrent edits do not overwrite each
     * other.
     */
    private synchronized void reflectChangesInKryoFile(HashMap<String, HashMap<String, Object>> bulkAddChunkData, String solutionIdToBeRemoved, Long portalId) throws Exception {
        HashMap<Long, HashMap<String, HashMap<String, Object>>> portalBasedSolutionVectors = (HashMap<Long, HashMap<String, HashMap<String, Object>>>) KryoWrapper.fileToObject(solutionVectorsPath, HashMap.class);

        if (!bulkAddChunkData.isEmpty()) {
            // Creates the portal's map if this is its first stored solution.
            portalBasedSolutionVectors.computeIfAbsent(portalId, k -> new HashMap<>());
            HashMap<String, HashMap<String, Object>> portalVectors = portalBasedSolutionVectors.get(portalId);
            String addedSolutionId = "";
            for (String chunkId : bulkAddChunkData.keySet()) {
                portalVectors.put(chunkId, bulkAddChunkData.get(chunkId));
                if(addedSolutionId.isEmpty()) {
                    // Recovers the solution ID from the first chunk ID for logging. For example,
                    // "42_chunk_1" gives "42".
                    addedSolutionId = chunkId.split("_chunk_")[0];
                }
            }
            LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: added the solution vector for solution id {0} in portal {1}", new Object[]{addedSolutionId, portalId});
        }

        // An empty string means there is nothing to delete.
        if (!solutionIdToBeRemoved.isEmpty()) {
            boolean isDeleted = false;
            HashMap<String, HashMap<String, Object>> portalVectors = portalBasedSolutionVectors.get(portalId);
            if (portalVectors != null) {
                ArrayList<String> keysToRemove = new ArrayList<>();
                for (String key : portalVectors.keySet()) {
                    // Matching on id + "_chunk_" keeps solution "12" from removing chunks of
                    // "123".
                    if (key.startsWith(solutionIdToBeRemoved + "_chunk_")) {
                        keysToRemove.add(key);
                    }
                }
                // Keys are collected first and removed afterwards, because removing inside the
                // keySet loop would break the iteration.
                for (String key : keysToRemove) {
                    LOGGER.log(Level.FINE, "ZIA_Vector_Solution_Search:: Going to delete the key: {0}", new Object[]{key});
                    portalVectors.remove(key);
                    isDeleted = true;
                }
                if (isDeleted) {
                    LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: Deleted the solution vectors for solution id {0} in portal {1}", new Object[]{solutionIdToBeRemoved, portalId});
                }
            }
        }
        // The full map is rewritten even when nothing was added or removed.
        KryoWrapper.objectToFile(solutionVectorsPath, portalBasedSolutionVectors);
        LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: Successfully saved the solution vectors to kryo file!");
    }
}

/*
 * Base for payment host handlers that keeps per-merchant batch and reference counters and stores
 * batches, transaction requests and host settings as JSON files in an archive folder under the app
 * home path. init must run first: it sets the archive path, loads the saved counters from the
 * settings file, rebuilds the open batch of each merchant from the archive files and writes the
 * counters back. Batch files are named host_batch_merchant_batch.phn and request files
 * host_batch_merchant_batch_req_ref.phn, and several methods parse these names back, which assumes
 * merchant and batch ids hold no underscore. Batch, request and settings writes are reported to
 * the replicator when one is set.
 */
package com.selnoto.host;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.util.Base64;
import com.selnoto.MappingFactoryAdapter;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.net.Security;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Storage;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public abstract class PaymentHandlerAdapter implements PaymentHandler {
    /**
     * Checked exception that only carries a message; being an inner, non-static class, each
     * instance needs an enclosing handler to create it.
     */
    public class BatchNotFoundException extends Exception {
        public BatchNotFoundException(String msg) {
            super(msg);
        }
    }

    protected static final String ORIGINAL_AUTHORIZED_TOTAL = "ORIGINAL_AUTHORIZED_TOTAL";

    protected static final String AUTHORIZED_TOTAL = "AUTHORIZED_TOTAL";
    protected static final String REQUESTED_TOTAL = "REQUESTED_TOTAL";
    /**
     * isPartialAuth tests only whether this field is present, so any stored value, even a zero
     * amount, marks the message as partially authorized.
     */
    protected static final String PARTIAL_AUTH_TOTAL = "PARTIAL_AUTH_TOTAL";
    /**
     * Flag keys: each setter below stores the string "true" or clears the field, and each getter
     * parses it back, so a missing field reads as false.
     */
    protected static final String ORPHAN = "ORPHAN";
    protected static final String PENDING = "PENDING";
    protected static final String VOIDED = "VOIDED";
    protected static final String PARTIALLY_REVERSED = "PARTIALLY_REVERSED";

    /**
     * Text for display to operators, used as messages rather than as keys.
     */
    protected static final String BATCH_CLOSED = "Batch has been closed, please re-open to process transactions";
    protected static final String REFRESH_RETRY = "Refresh all terminals and try again. If the problem persists, contact support personnel.";
    protected static final String MISSING_PAYMENTS = "Following payments were not accounted for: ";

    /**
     * Every archive file ends with this four-character extension, and several name parsers strip
     * the last four characters to reach an id or a reference number.
     */
    protected static final String FILE_EXTENSION = ".phn";
    /**
     * Backup copies keep the full name and add this suffix, giving names like x.phn.bak; prefix
     * filters still match them, so code that parses request names has to skip them.
     */
    private static String BACKUP_EXTENSION = ".bak";
    /**
     * Counters wrap at these limits: newBatchId goes from MAX_BATCH_ID back to 1,
     * getReferenceNumber from its max back to 1, and prevBatchId maps 1 back to MAX_BATCH_ID.
     */
    protected static final int MAX_BATCH_ID = 9999;
    protected static final int MAX_REFERENCE_NUMBER = 9999;
    /**
     * Keys read from the parameter map given to init.
     */
    public static final String PARAM_DEBUG = "debug";
    public static final String PARAM_MASTER = "master";
    public static final String PARAM_ARCHIVE = "archive";

    /**
     * May be null; every use below checks for it first, so without a replicator files are only
     * written locally.
     */
    protected FileReplicator replicator = null;
    protected boolean debug = false;
    protected boolean master = false;
    /**
     * Merchant id to the last batch number issued. Loaded from and saved to the settings file,
     * seeded from open batch files in getBatches, and locked while newBatchId advances it.
     */
    protected final Hashtable<String, Integer> batchNum = new Hashtable<>();
    /**
     * Merchant id to the last reference number issued; when a merchant has no entry,
     * getReferenceNumber starts from the highest request number found on disk.
     */
    protected final Hashtable<String, Integer> refNum = new Hashtable<>();
    /**
     * Six-character stamps: month, day and two-digit year, and hour, minute and second.
     */
    protected final SimpleDateFormat dateOut = new SimpleDateFormat("MMddyy");
    protected final SimpleDateFormat timeOut = new SimpleDateFormat("HHmmss");
    protected Security.TrustedHostNames trustedHostNames = null;
    protected Security.KeyStoreManager keyStoreManager = null;
    protected EmailManager emailManager = null;
    protected String password = null;
    /**
     * Name of the settings file, relative to archive; while it is null saveSettings writes
     * nothing.
     */
    protected String settings = null;
    /**
     * Merchant id to its open batch id, filled by init from the archive files when empty; init
     * also locks on it.
     */
    protected Hashtable batches = new Hashtable();
    /**
     * Key under which saveBatch looks up the terminal serial in the incoming message map; when
     * null the saved serial is empty.
     */
    protected String serialParam = null;
    protected String hostName = null;
    /**
     * Folder for all handler files, relative to the app home path and ending with the file system
     * separator.
     */
    protected String archive = "./archive/";

    public PaymentHandlerAdapter() {
    }

    /**
     * The constructor accepts null for any argument; each replicator use elsewhere checks for
     * null.
     */
    public PaymentHandlerAdapter(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        this();
        this.replicator = replicator;
        this.trustedHostNames = trustedHostNames;
        this.keyStoreManager = keyStoreManager;
        this.emailManager = emailManager;
    }

    @Override
    public boolean isOrphan(Message message) {
        // Boolean.parseBoolean gives false for null and for any text other than "true" in any
        // case, so an absent flag means not orphaned.
        return Boolean.parseBoolean((String)message.getValue(ORPHAN));
    }

    @Override
    public void setOrphan(Message message, boolean orphan) throws ProtocolException {
        // False clears the field rather than storing "false"; the getter reads both the same way.
        if (orphan) {
            message.setString(ORPHAN, "true");
        } else {
            message.clear(ORPHAN);
        }
    }

    @Override
    public boolean isVoided(Message message) {
        return Boolean.parseBoolean((String)message.getValue(VOIDED));
    }

    @Override
    public void setVoided(Message message, boolean voided) throws ProtocolException {
        if (voided) {
            message.setString(VOIDED, "true");
        } else {
            message.clear(VOIDED);
        }
    }

    @Override
    public boolean isPending(Message message) {
        return Boolean.parseBoolean((String)message.getValue(PENDING));
    }

    /**
     * Depth-first search that stops at the first pending descendant; without includeChildren it
     * checks only this message. For a parent with children A, whose own child is pending, and B,
     * it returns true after A's subtree and never visits B.
     */
    @Override
    public boolean isPending(Message message, boolean includeChildren) {
        boolean pending = Boolean.parseBoolean((String)message.getValue(PENDING));
        if (includeChildren && !pending) {
            for (Message m : message.getMessages()) {
                pending = isPending(m, includeChildren);
                if (pending) {
                    return true;
                }
            }
        }
        return pending;
    }

    @Override
    public void setPending(Message message, boolean pending) throws ProtocolException {
        if (pending) {
            message.setString(PENDING, "true");
        } else {
            message.clear(PENDING);
        }
    }

    /**
     * Clears the flag on direct children only; the message itself and deeper descendants keep
     * theirs.
     */
    public void removeAllPendingStates(Message message) throws ProtocolException {
        Iterable<Message> messages = message.getMessages();
        for (Message m : messages) {
            if (isPending(m)) {
                setPending(m, false);
            }
        }
    }

    @Override
    public boolean isPartiallyReversed(Message message) {
        return Boolean.parseBoolean((String)message.getValue(PARTIALLY_REVERSED));
    }

    /**
     * The parameter named pending sets or clears the partially reversed flag, not the pending one.
     */
    @Override
    public void setPartiallyReversed(Message message, boolean pending) throws ProtocolException {
        if (pending) {
            message.setString(PARTIALLY_REVERSED, "true");
        } else {
            message.clear(PARTIALLY_REVERSED);
        }
    }

    @Override
    public boolean isPartialAuth(Message message) {
        return message.getValue(PARTIAL_AUTH_TOTAL) != null;
    }

    public void setTrustedHostNames(Security.TrustedHostNames trustedHostNames) {
        this.trustedHostNames = trustedHostNames;
    }

    public void setKeyStoreManager(Security.KeyStoreManager keyStoreManager) {
        this.keyStoreManager = keyStoreManager;
    }

    public FileReplicator getReplicator() {
        return replicator;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Does nothing without a replicator, as does shutdownReplicator below.
     */
    public void startReplicator(String folderPath) {
        if (replicator != null) {
            replicator.start(folderPath);
        }
    }

    public void shutdownReplicator() {
        if (replicator != null) {
            replicator.shutdown();
        }
    }

    /**
     * Applies the handler settings.
     * <p>
     * debug        - Boolean, defaults to false
     * master       - Boolean, left unchanged if absent
     * archive      - String, folder of the batch request files relative to the application home directory,
     *                defaults to "./archive/"
     * <p>
     * The parameters are also passed to the replicator, if there is one.
     * <p>
     * All parameters are optional.
     */
    public void init(Map parameters) {
        // The archive folder is set first because the settings and batch files below are read
        // relative to it. A value such as "data" gets the separator appended, and the folder is
        // created under the app home path.
        if (parameters.get(PARAM_ARCHIVE) != null) {
            FileSystemStorage fs = FileSystemStorage.getInstance();
            archive = parameters.get(PARAM_ARCHIVE).toString();
            if (!parameters.get(PARAM_ARCHIVE).toString().endsWith(Character.valueOf(fs.getFileSystemSeparator()).toString())) {
                archive += fs.getFileSystemSeparator();
            }
            com.selnoto.one.util.File.mkdir(fs.getAppHomePath() + archive);
        }
        // Applied only when given; a move from master to non-master goes through setMaster, which
        // backs up the request files first.
        if (parameters.get(PARAM_MASTER) != null) {
            setMaster(Boolean.parseBoolean((String) parameters.get(PARAM_MASTER)));
        }
        if (replicator != null) {
            replicator.init(parameters);
        }
        // Unlike master, debug falls back to false whenever the parameter is missing, since
        // parseBoolean of null is false.
        debug = Boolean.parseBoolean((String)parameters.get(PARAM_DEBUG));
        // Settings are loaded before the archive scan so their counters win: getBatches only seeds
        // batchNum for merchants without an entry. A failed load, such as on a first run with no
        // settings file, is logged and the scan still runs only when no open batches are known;
        // the counters are then saved back.
        synchronized(batches) {
            try {
                loadSettings(settings);
            } catch (Exception e) {
                Log.p(e.getMessage());
            }
            try {
                if (batches.isEmpty()) {
                    batches = getBatches(hostName + "_batch_");
                }
                saveSettings(settings);
            } catch (Exception e) {
                Log.p(e.getMessage());
            }
        }
    }

    /**
     * Before a master hands over its role, each request file is copied to a backup; the replicator
     * is then told the new role.
     */
    public void setMaster(boolean master) {
        if (this.master && !master) {
            backupPaymentFiles();
        }
        this.master = master;
        if (replicator != null) {
            replicator.setMaster(master);
        }
    }

    public boolean isMaster() {
        return master;
    }

    @Override
    public int getApprovalLength() {
        return 6;
    }

    public RSAKeyParameters getPublicKey() {
        return Security.getInstance().getPublicKey();
    }

    /**
     * Widens each byte to a char with sign extension, so byte 0x80 becomes char 0xFF80;
     * toByteArray keeps the low eight bits, so the pair round-trips any byte array.
     */
    public static char[] toCharArray(byte[] data) {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            chars[i] = (char)data[i];
        }
        return chars;
    }

    public static byte[] toByteArray(char[] data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte)data[i];
        }
        return bytes;
    }

    /**
     * The serial is msgIn's value under serialParam, which is null when msgIn lacks that key; with
     * no serialParam or no msgIn it is empty.
     */
    protected void saveBatch(String hostName, String batchId, String merchantId, Map<String, String> msgIn) throws Exception {
        saveBatch(hostName, batchId, merchantId, serialParam != null && msgIn != null ? msgIn.get(serialParam) : "");
    }

    /**
     * Writes a fresh open batch record dated now, replacing any file of the same name together
     * with its closed mark. For host H, merchant M1 and batch 12 the file is H_batch_M1_12.phn in
     * the archive folder.
     */
    private void saveBatch(String hostName, String batchId, String merchantId, String serial) throws Exception {
        Batch batch = new Batch();
        Date date = new Date();
        String phnFileName = hostName + "_batch_" + merchantId + "_" + batchId + FILE_EXTENSION;
        batch.setId(batchId);
        batch.setMerchant(merchantId);
        batch.setSerial(serial);
        batch.setDate(date);
        saveObject(batch, archive + phnFileName);
        if (replicator != null) {
            replicator.fireEvent(archive + phnFileName);
        }
    }

    /**
     * Prepends c until the text reaches len characters and never shortens it: lPad("42", '0', 5)
     * gives "00042", while a longer input comes back unchanged. rPad below appends the same way.
     */
    protected String lPad(String str, char c, int len) {
        StringBuilder s = new StringBuilder(str);
        for (int i = str.length(); i < len; i++) {
            s.insert(0, c);
        }
        return s.toString();
    }

    protected String rPad(String str, char c, int len) {
        StringBuilder s = new StringBuilder(str);
        for (int i = str.length(); i < len; i++) {
            s.append(c);
        }
        return s.toString();
    }

    /**
     * Writes one request record, named H_batch_M1_12_req_7.phn for reference 7. With encrypt set
     * it stores the synchronous key encrypted with itself as selnotoChecksum, which load compares
     * later to detect a different key. The message tree is stored as writeMessage builds it, not
     * through the factory.
     */
    protected void saveMessage(String hostName, String batchId, String merchantId, Message msgIn, long refNum, boolean encrypt) throws Exception {
        Map parent = new HashMap();
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
        String phnFileName = hostName + "_batch_" + merchantId + "_" + batchId + "_req_" + refNum + FILE_EXTENSION;
        factory.put(parent, "reference", Long.toString(refNum));
        factory.put(parent, "batch", batchId);
        factory.put(parent, "date", new Date());
        if (encrypt) {
            factory.put(parent, "selnotoChecksum", encryptData(getSynchronousKey()));
        }
        parent.put("message", writeMessage(msgIn));
        saveObject(parent, archive + phnFileName);
        if (replicator != null) {
            replicator.fireEvent(archive + phnFileName);
        }
    }

    /**
     * Turns a message tree into maps for JSON: type holds the metadata class name or empty, fields
     * holds one entry per field with its key under type and its value under value, and messages
     * holds the converted children. Values other than String, Integer, Short, Long and Boolean
     * keep their key but get no value, so readMessage drops them.
     */
    public Map writeMessage(Message msg) throws Exception {
        Map parent = new HashMap();
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
        if (msg.getMetaData() == null) {
            factory.put(parent, "type", "");
        } else {
            factory.put(parent, "type", msg.getMetaData().getClass().getName());
        }
        List<Map> fields = (List<Map>)parent.get("fields");
        if (fields == null) {
            fields = new ArrayList<Map>();
            parent.put("fields", fields);
        }
        for (Enumeration en = msg.getFields(); en.hasMoreElements(); ) {
            String key =  (String)en.nextElement();
            Object value = msg.getValue(key);
            Map attribute = new HashMap();
            fields.add(attribute);
            factory.put(attribute, "type", key);
            if (value instanceof String) {
                factory.put(attribute, "value", (String)value);
            } else if (value instanceof Integer) {
                factory.put(attribute, "value", (Integer)value);
            } else if (value instanceof Short) {
                factory.put(attribute, "value", (Short)value);
            } else if (value instanceof Long) {
                factory.put(attribute, "value", (Long)value);
            } else if (value instanceof Boolean) {
                factory.put(attribute, "value", (Boolean)value);
            }
        }
        // The messages list is created only when a child exists, so a leaf message has no messages
        // entry.
        List<Map> children = (List<Map>)parent.get("messages");
        Iterable<Message> messages = msg.getMessages();
        for (Message item : messages) {
            if (children == null) {
                children = new ArrayList<Map>();
                parent.put("messages", children);
            }
            children.add(writeMessage(item));
        }
        return parent;
    }

    /**
     * Collects, as strings, the reference numbers of this merchant's request files outside the
     * given batch.
     */
    protected ArrayList<String> getArchiveReferences(String hostName, String batchId, String merchantId) {
        com.codename1.io.File dir = new com.codename1.io.File(archive);
        ArrayList<String> refs = new ArrayList<>();
        String[] files = dir.list(new ArchiveReferenceFilter(hostName, batchId, merchantId));
        if (files != null) {
            for(int i = 0; i < files.length; i++) {
                // Moves past the merchant and the batch id to the text after _req_, then drops
                // .phn. For H_batch_M1_3_req_17.phn the search after _batch_ finds the underscore
                // ending M1, the next one sits before req, and adding five skips _req_, leaving
                // 17. An underscore inside the merchant or batch id would shift these positions.
                files[i] = files[i].substring(files[i].indexOf("_", files[i].indexOf("_", files[i].indexOf("_batch_") + 7) + 1) + 5, files[i].length() - 4);
                refs.add(files[i]);
            }
        }
        return refs;
    }

    /**
     * Excludes batch "-1", which newBatchId, counting from 1, never issues, so every request
     * reference of the merchant is collected. The result is true when both lists are empty or when
     * each archived reference is in refs; extra refs do not matter, so archived 5 and 6 against
     * refs 5, 6 and 7 gives true.
     */
    protected boolean equalsArchiveReferences(String hostName, String merchantId, ArrayList<String> refs) {
        ArrayList<String> archive = getArchiveReferences(hostName, "-1", merchantId);
        boolean equals;
        if (archive.isEmpty() || refs.isEmpty()) {
            equals = archive.isEmpty() && refs.isEmpty();
        } else {
            archive.removeAll(refs);
            equals = archive.isEmpty();
        }
        return equals;
    }

    /**
     * Closed batches of this merchant are removed before this one is marked, so the batch being
     * closed survives the cleanup. A NonCriticalException from the cleanup is held and rethrown
     * only after the batch has been marked closed, archived and reported.
     */
    protected void closeBatch(String hostName, String batchId, String merchantId, boolean cleanup) throws Exception {
        Exception oEx = null;
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
        String file = hostName + "_batch_" + merchantId + "_" + batchId + FILE_EXTENSION;
        if (cleanup) {
            try {
                cleanupArchivedBatches(hostName, merchantId);
            } catch (NonCriticalException ex) {
                oEx = ex;
            }
        }
        // Read as a plain map so every stored key is kept and only closed is added.
        Map map = restoreObject(Map.class, archive + file);
        factory.put(map, "closed", "true");
        saveObject(map, archive + file);

        // Runs after the closed mark is saved, so an override sees the batch as closed.
        archiveBatch(hostName, batchId, merchantId);

        if (replicator != null) {
            replicator.fireEvent(archive + file);
            // A second event names the backup files by the pattern *.bak.
            replicator.fireEvent("*" + BACKUP_EXTENSION);
        }
        if (oEx != null) {
            throw oEx;
        }
    }

    /**
     * Scans the batch files of one merchant, with request files left out by BatchFilter. The id is
     * the text between the prefix and .phn, so H_batch_M1_12.phn gives 12, and each closed batch
     * is deleted with its requests. The first failure stops the scan and becomes a
     * NonCriticalException, so later batches wait for the next cleanup.
     */
    protected void cleanupArchivedBatches(String hostName, String merchantId) throws Exception {
        String prefix = hostName + "_batch_" + merchantId + "_";
        com.codename1.io.File dir = new com.codename1.io.File(archive);
        String[] batches = dir.list(new BatchFilter(prefix));
        if (batches != null) {
            for (int i = 0; i < batches.length; i++) {
                String batchId = batches[i].substring(prefix.length(), batches[i].length() - 4);
                try {
                    if (isClosed(hostName, batchId, merchantId)) {
                        deleteBatch(hostName, batchId, merchantId);
                    }
                } catch (Exception ex) {
                    Log.e(ex);
                    throw new NonCriticalException("cleanupArchivedBatches exception: "+ex.getMessage());
                }
            }
        }
    }

    /**
     * Throws when the batch file is missing or cannot be parsed, which cleanupArchivedBatches
     * turns into a NonCriticalException.
     */
    protected boolean isClosed(String hostName, String batchId, String merchantId) throws Exception {
        Batch batch = restoreObject(Batch.class, archive + hostName + "_batch_" + merchantId + "_" + batchId + FILE_EXTENSION);
        return batch.isClosed();
    }

    /**
     * Request files go first, then the batch file; since RequestFilter matches on the prefix
     * alone, backups of these requests are deleted too.
     */
    protected void deleteBatch(String hostName, String batchId, String merchantId) {
        String fileName;
        String prefix = hostName + "_batch_" + merchantId + "_" + batchId + "_req_";
        com.codename1.io.File dir = new com.codename1.io.File(archive);
        String[] requests = dir.list(new RequestFilter(prefix));
        if (requests != null) {
            for (int i = 0; i < requests.length; i++) {
                fileName = requests[i];
                deleteObject(archive + fileName);
            }
        }
        fileName = hostName + "_batch_" + merchantId + "_" + batchId + FILE_EXTENSION;
        deleteObject(archive + fileName);
        if (replicator != null) {
            replicator.fireEvent("");
        }
    }

    /**
     * Copies each request file of any host and merchant to its name plus .bak by reading and
     * rewriting it, replacing older copies. A file that fails is logged and the rest are still
     * copied.
     */
    protected void backupPaymentFiles() {
        com.codename1.io.File dir = new com.codename1.io.File(archive);
        String[] requests = dir.list(new AnyRequestFilter());
        if (requests != null) {
            for (int i = 0; i < requests.length; i++) {
                if (!requests[i].endsWith(BACKUP_EXTENSION)) {
                    try {
                        saveObject(restoreObject(Map.class, archive + requests[i]), archive + requests[i] + BACKUP_EXTENSION);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds each merchant's open batch from the archive and returns merchant id to batch id.
     * Open batch records are taken as they are, closed ones are noted per merchant, and files that
     * fail to parse are logged and skipped. Requests whose batch is not a known closed batch mark
     * that batch as an orphan, and each orphan is rewritten as an open batch record with an empty
     * serial. batchNum is seeded only for merchants that have no counter yet.
     */
    protected Hashtable<String, String> getBatches(String prefix) throws Exception {
        Hashtable<String, String> batches = new Hashtable<>();
        com.codename1.io.File dir = new com.codename1.io.File(archive);
        String[] files = dir.list(new BatchFilter(prefix));

        Hashtable<String, TreeSet<String>> closed = new Hashtable<>();
        Hashtable<String, Object> orphans = new Hashtable<>();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                try {
                    Batch batch = restoreObject(Batch.class, archive + files[i]);
                    try {
                        if (!batch.isClosed()) {
                            batches.put(batch.getMerchant(), batch.getId());
                            if (!batchNum.containsKey(batch.getMerchant())) {
                                batchNum.put(batch.getMerchant(), Integer.valueOf(batch.getId()));
                            }
                        } else {
                            TreeSet<String> ids = closed.get(batch.getMerchant());
                            if (ids == null) {
                                ids = new TreeSet<>();
                                closed.put(batch.getMerchant(), ids);
                            }
                            ids.add(batch.getId());
                        }
                    } catch (Exception e) {
                        String merchant = getMerchant(files[i], prefix);
                        String batchId = getBatchId(files[i], prefix);
                        if (merchant != null && batchId != null) {
                            orphans.put(merchant, batchId);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(ex);
                }
            }
            // With a prefix ending in _batch_, RequestFilter also matches batch files, so the
            // _req_ test keeps only request files.
            String[] requests = dir.list(new RequestFilter(prefix));
            if (requests != null) {
                for (int i = 0; i < requests.length; i++) {
                    if (requests[i].contains("_req_")) {
                        String merchant = getMerchant(requests[i], prefix);
                        String batchId = getBatchId(requests[i], prefix);
                        if (merchant != null && batchId != null) {
                            TreeSet<String> ids = closed.get(merchant);
                            // Requests of open batches land here too, so those batch records are
                            // rewritten below. One batch per merchant is kept: a later request of
                            // the same merchant replaces the earlier entry.
                            if (ids == null || !ids.contains(batchId)) {
                                orphans.put(merchant, batchId);
                            }
                        }
                    }
                }
            }
            // Each orphan becomes its merchant's open batch, replacing any open record found
            // above.
            for (String merchant : orphans.keySet()) {
                String batchId = (String)orphans.get(merchant);
                batches.put(merchant, batchId);
                if (!batchNum.containsKey(merchant)) {
                    batchNum.put(merchant, Integer.valueOf(batchId));
                }
                saveBatch(hostName, batchId, merchant, (Map)null);
            }
        }
        return batches;
    }

    /**
     * Returns the text between the prefix and the next underscore, or null when none follows:
     * prefix H_batch_ and file H_batch_M1_7.phn give M1.
     */
    private String getMerchant(String file, String prefix) {
        String merchant;
        String s = file.substring(prefix.length());
        if (s.contains("_")) {
            merchant = s.substring(0, s.indexOf("_"));
        } else {
            merchant = null;
        }
        return merchant;
    }

    /**
     * Skips the merchant and returns the text up to the next underscore, or up to the first dot
     * when there is none. With prefix H_batch_, H_batch_M1_7_req_3.phn and H_batch_M1_7.phn both
     * give 7; a rest with neither mark gives null.
     */
    private String getBatchId(String file, String prefix) {
        String batchId;
        String s = file.substring(prefix.length());
        if (s.contains("_")) {
            // Cuts just after the first underscore, leaving the text past the merchant.
            s = s.substring(s.substring(0, s.indexOf("_")).length() + 1);
            if (s.contains("_")) {
                batchId = s.substring(0, s.indexOf("_"));
            } else if (s.contains(".")) {
                batchId = s.substring(0, s.indexOf("."));
            } else {
                batchId = null;
            }
        } else {
            batchId = null;
        }
        return batchId;
    }

    /**
     * The checksum is compared only when encrypt is set and the file holds a non-empty one, so
     * files saved without it load either way. The comparison is text for text, so it relies on
     * encryptData giving the same output for the same key.
     */
    protected void load(Message message, String file, boolean encrypt) throws Exception {
        Map map = restoreObject(Map.class, file);
        if (encrypt) {
            String encrypted = encryptData(getSynchronousKey());
            if (map.get("selnotoChecksum") != null && ((String)map.get("selnotoChecksum")).length() != 0) {
                if (!encrypted.equals((String)map.get("selnotoChecksum"))) {
                    throw new IOException("selnotoChecksum mismatch.");
                }
            }
        }
        readMessage((Map)map.get("message"), message);
    }

    protected void readMessage(Map parent, Message msg) throws Exception {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
        String type = factory.getString(parent, "type");
        List<Map> fields = (List<Map>)parent.get("fields");
        List<Map> messages = (List<Map>)parent.get("messages");

        // Existing metadata is kept, and an empty stored name leaves none. Otherwise the stored
        // name must be a class with a public no-arg constructor.
        if (msg.getMetaData() == null && !"".equals(type)) {
            msg.setMetaData((MetaData)Class.forName(type).newInstance());
        }
        // Values are matched by their Java type after parsing, so a missing value, or one the JSON
        // parser returns as any other type, is skipped.
        if (fields != null) {
            for (Map attribute : fields) {
                String key = (String)attribute.get("type");
                Object value = attribute.get("value");
                if (value instanceof String) {
                    msg.setString(key, (String)value);
                } else if (value instanceof Integer) {
                    msg.setInt(key, (Integer)value);
                } else if (value instanceof Short) {
                    msg.setShort(key, (Short)value);
                } else if (value instanceof Long) {
                    msg.setLong(key, (Long)value);
                } else if (value instanceof Boolean) {
                    msg.setBoolean(key, (Boolean)value);
                }
            }
        }
        // Children are always built as MessageAdapter, whatever class the parent is, and filled
        // recursively before being attached.
        if (messages != null) {
            for (Map child : messages) {
                Message message = new MessageAdapter();
                readMessage(child, message);
                msg.addMessage(message);
            }
        }
    }

    /**
     * Overwrites the in-memory counters with the stored ones; merchants with a null or empty id
     * are skipped, and a null stored value leaves that counter as it is. Throws when the settings
     * file cannot be read.
     */
    protected synchronized void loadSettings(String settings) throws Exception {
        Host host = restoreObject(Host.class, archive + settings);
        if (host.getMerchants() != null) {
            for (Merchant merchant : host.getMerchants()) {
                String mid = null;
                if (merchant.getMid() != null && !merchant.getMid().isEmpty()) {
                    mid = merchant.getMid();
                }
                if (mid != null) {
                    if (merchant.getLastReference() != null) {
                        refNum.put(mid, merchant.getLastReference());
                    }
                    if (merchant.getLastBatch() != null) {
                        batchNum.put(mid, merchant.getLastBatch());
                    }
                }
            }
        }
    }

    /**
     * Merges the counters into the stored host record; any read failure starts from an empty Host,
     * so a missing or damaged file is replaced. Only merchants in batchNum are written, so one
     * with just a reference counter is not saved. A matching merchant gets its batch number and,
     * when known, its reference; otherwise a new Merchant entry is appended.
     */
    protected synchronized void saveSettings(String settings) throws Exception {
        if (settings != null) {
            Host host;
            String mid;
            Integer lastRef;
            Integer lastBatch;
            boolean updated;

            try {
                host = restoreObject(Host.class, archive + settings);
            } catch (Exception ignore) {
                host = new Host();
            }
            for (Enumeration<String> enumeration = batchNum.keys(); enumeration.hasMoreElements(); ) {
                mid = enumeration.nextElement();
                lastRef = refNum.get(mid);
                lastBatch = (Integer)batchNum.get(mid);
                updated = false;
                if (host.getMerchants() != null && !host.getMerchants().isEmpty()) {
                    for (Merchant merchant : host.getMerchants()) {
                        if (merchant.getMid() != null && merchant.getMid().equals(mid)) {
                            if (lastRef != null) {
                                merchant.setLastReference(lastRef);
                            }
                            merchant.setLastBatch(lastBatch);
                            updated = true;
                            break;
                        }
                    }
                }
                if (!updated) {
                    Merchant merchant = new Merchant();
                    if (host.getMerchants() == null) {
                        host.setMerchants(new ArrayList<Merchant>());
                    }
                    host.getMerchants().add(merchant);
                    merchant.setMid(mid);
                    if (lastRef != null) {
                        merchant.setLastReference(lastRef);
                    }
                    merchant.setLastBatch(lastBatch);
                }
            }
            saveObject(host, archive + settings);

            if (replicator != null) {
                replicator.fireEvent(archive + settings);
            }
        }
    }

    protected String newBatchId(String settings, String merchantId) throws Exception {
        return newBatchId(settings, merchantId, MAX_BATCH_ID);
    }

    /**
     * Advances the merchant's batch counter and saves the settings while holding the lock. With no
     * counter the first id is 1; with max 9999 and a counter at 9999 it resets to 0 and the result
     * is 1.
     */
    protected String newBatchId(String settings, String merchantId, int max) throws Exception {
        synchronized(batchNum) {
            int batchId = batchNum.get(merchantId) == null ? 0 : (int)batchNum.get(merchantId);
            if (batchId == max) {
                batchId = 0;
            }
            batchNum.put(merchantId, Integer.valueOf(++batchId));
            saveSettings(settings);
            return Long.toString(batchId);
        }
    }

    /**
     * Steps back one id, mapping 1 to MAX_BATCH_ID: "5" gives "4" and "1" gives "9999". A
     * non-numeric id throws NumberFormatException.
     */
    protected String prevBatchId(String batchId) {
        int prevBatchId = Integer.parseInt(batchId) - 1;
        if (prevBatchId == 0) {
            prevBatchId = MAX_BATCH_ID;
        }
        return Integer.toString(prevBatchId);
    }

    protected int getReferenceNumber(String settings, String hostName, String batchId, String merchantId) throws Exception {
        return getReferenceNumber(settings, hostName, batchId, merchantId, true, MAX_REFERENCE_NUMBER);
    }

    protected int getReferenceNumber(String settings, String hostName, String batchId, String merchantId, boolean check) throws Exception {
        return getReferenceNumber(settings, hostName, batchId, merchantId, check, MAX_REFERENCE_NUMBER);
    }

    /**
     * Returns the next reference number for a merchant and saves it. The start is the stored
     * counter, or the highest request number on disk for this batch. Each pass wraps to 0 once the
     * candidate reaches max and then increments, so 9999 with max 9999 gives 1. With check set,
     * numbers whose request file already exists are skipped. Reaching the start again throws after
     * the counter was set to it, and the settings are then not saved.
     */
    protected int getReferenceNumber(String settings, String hostName, String batchId, String merchantId, boolean check, int max) throws Exception {
        synchronized(refNum) {
            int lastRefNum;
            if (refNum.get(merchantId) == null) {
                lastRefNum = getCurrentMaxReferenceNumber(batchId, merchantId);
            } else {
                lastRefNum = (int)refNum.get(merchantId);
            }
            int tmpRefNum = lastRefNum;
            // loop keeps the search going while request files exist; looped makes sure one
            // candidate is taken even when check is off.
            boolean loop = check;
            boolean looped = false;
            // Advance the reference number, skipping numbers whose request file already exists
            while (loop || !looped) {
                if (tmpRefNum >= max) {
                    tmpRefNum = 0;
                }
                refNum.put(merchantId, Integer.valueOf(++tmpRefNum));
                // True only after wrapping round to lastRefNum: with max 3, start 2 and files for
                // 3 and 1, the candidates are 3, 1 and then 2, which throws.
                if (tmpRefNum == lastRefNum) {
                    throw new Exception("Reached maximum number of " + max + " transactions supported by the host. Please close store before processing any additional transactions.");
                }
                if (check) {
                    String req = archive + hostName + "_batch_" + merchantId + "_" + batchId + "_req_" + tmpRefNum + FILE_EXTENSION;
                    if (exists(req)) {
                        loop = true;
                        continue;
                    } else {
                        loop = false;
                        looped = true;
                    }
                }
                looped = true;
            }
            saveSettings(settings);
            return tmpRefNum;
        }
    }

    /**
     * Parses the reference from each request file of the batch: prefix H_batch_M1_12_req_ and file
     * H_batch_M1_12_req_41.phn give 41. Backups are skipped because their names would leave
     * 41.phn, which parseInt rejects. Returns 0 when none exist, and uses the hostName field for
     * the prefix.
     */
    protected int getCurrentMaxReferenceNumber(String batchId, String merchantId) throws Exception {
        String prefix = hostName + "_batch_" + merchantId + "_" + batchId + "_req_";
        com.codename1.io.File dir = new com.codename1.io.File(archive);
        String[] files = dir.list(new RequestFilter(prefix));
        int max = 0;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].endsWith(BACKUP_EXTENSION)) {
                    max = Math.max(max, Integer.parseInt(files[i].substring(prefix.length(), files[i].length() - 4)));
                }
            }
        }
        return max;
    }

    @Override
    public void validate(Signature signature, Map<String, String> parameters) throws Exception {
        validate(signature, parameters, true);
    }

    /**
     * Only a master validates. The signature's master key must match this handler's key in both
     * modulus and exponent, and the client's signature is checked only when the trusted host names
     * ask for it. With useKeyStore the key store password is fetched only to show the key store
     * works: the value is discarded and a failure is logged and rethrown.
     */
    public void validate(Signature signature, Map<String, String> parameters, boolean useKeyStore) throws Exception {
        if (!isMaster()) {
            throw new Exception("Wrong PaymentHandler. Use Master PaymentHandler");
        }
        RSAKeyParameters clientPublicKey = signature.getPublicKey();
        RSAKeyParameters hostPublicKey = signature.getMasterPublicKey();
        if (!hostPublicKey.getModulus().equals(Security.getInstance().getPublicKey().getModulus()) ||
                !hostPublicKey.getExponent().equals(Security.getInstance().getPublicKey().getExponent())) {
            throw new PublicKeyMismatchException();
        }
        if (trustedHostNames.verifySignature() && !Security.getInstance().verifySignature(Base64.decode(signature.getEncoded().getBytes()), clientPublicKey, signature.getHostAddress(), trustedHostNames)) {
            throw new Exception("Terminal not authorized to process transactions.");
        }
        if (useKeyStore) {
            try {
                keyStoreManager.getKeyStorePassword();
            } catch (Security.KeyStoreManagerException e) {
                Log.e(e);
                throw e;
            }
        }
    }

    /**
     * Null and empty input come back as null and "" without calling decrypt; the plaintext is
     * decoded as UTF-8.
     */
    protected String decryptClientDataToString(byte[] data) throws Exception {
        if (data == null) {
            return null;
        }
        if (data.length == 0) {
            return "";
        }
        return new String(Security.getInstance().decrypt(data), "UTF8");
    }

    /**
     * An empty array is returned as the same instance, not decrypted.
     */
    protected byte[] decryptClientDataToBytes(byte[] data) throws Exception {
        if (data == null) {
            return null;
        }
        if (data.length == 0) {
            return data;
        }
        return Security.getInstance().decrypt(data);
    }

    /**
     * getBytes uses the platform default charset.
     */
    protected String encryptData(String data) throws Exception {
        return encryptData(data.getBytes());
    }

    /**
     * Encrypts with the synchronous key from the key store and returns Base64 text; each call
     * fetches the key again through the key store manager.
     */
    protected String encryptData(byte[] data) throws Exception {
        return new String(Base64.encode(Security.encrypt(
                Security.getInstance().getSynchronousKey(
                        keyStoreManager.getKeyStoreFilename(),
                        keyStoreManager.getKeyStorePassword(),
                        keyStoreManager.getKeyAlias(),
                        keyStoreManager.getKeyPassword()), data)));
    }

    /**
     * trim removes every character up to space from both ends, which covers NUL padding as well as
     * whitespace.
     */
    protected String decryptDataToString(String data) throws Exception {
        return new String(decryptDataToBytes(data)).trim();
    }

    /**
     * Reverses encryptData: Base64 decoding, then decryption with the same key store key.
     */
    protected byte[] decryptDataToBytes(String data) throws Exception {
        return Security.decrypt(
                Security.getInstance().getSynchronousKey(
                        keyStoreManager.getKeyStoreFilename(),
                        keyStoreManager.getKeyStorePassword(),
                        keyStoreManager.getKeyAlias(),
                        keyStoreManager.getKeyPassword()), Base64.decode(data.getBytes()));
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Writes every field of the object, since writeAll is true, and saves the result as JSON.
     */
    public void saveObject(Mappable mappable, String fileName) throws IOException {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
        saveObject(mappable.write(factory, true), fileName);
    }

    /**
     * Accepts names relative to the app home path or already starting with it, so applying it
     * twice does not double the prefix.
     */
    protected String getFullPath(String fileName) {
        FileSystemStorage fs = FileSystemStorage.getInstance();
        if (!fileName.startsWith(fs.getAppHomePath())) {
            fileName = fs.getAppHomePath() + fileName;
        }
        return fileName;
    }

    /**
     * Writes the map's JSON text to the file, encoded with the platform default charset.
     */
    public void saveObject(Map map, String fileName) throws IOException {
        try (OutputStream out = FileSystemStorage.getInstance().openOutputStream(getFullPath(fileName))) {
            out.write(Result.fromContent(map).toString().getBytes());
            out.flush();
        }
    }

    /**
     * Parses the JSON file; when a Map is requested the parsed map is returned as is, otherwise
     * the factory builds a clazz instance from it. Open and parse failures reach the caller, and
     * init, saveSettings and getBatches catch them to cope with missing or damaged files.
     */
    public<T> T restoreObject(Class<T> clazz, String fileName) throws Exception {
        T mappable;
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
        try (InputStream in = FileSystemStorage.getInstance().openInputStream(getFullPath(fileName))) {
            Map map;
            try (InputStreamReader inputStreamReader = new InputStreamReader(in)) {
                map = ObjectMapperProvider.getJSONParser().parseJSON(inputStreamReader);

                if (!Map.class.isAssignableFrom(clazz)) {
                    mappable = factory.create(clazz, map);
                } else {
                    mappable = (T) map;
                }
            }
        }
        return mappable;
    }

    public void deleteObject(String fileName) {
        FileSystemStorage.getInstance().delete(getFullPath(fileName));
    }

    private void renameFile(String oldName, String newName) throws Exception {
        // Only the old name is turned into a full path; the new name is passed as given.
        FileSystemStorage.getInstance().rename(getFullPath(oldName), newName);
    }

    /**
     * A rename, not a copy: the file is gone under its own name until restoreBackup renames it
     * back.
     */
    public void backup(String fileName) throws Exception {
        renameFile(fileName, fileName + BACKUP_EXTENSION);
    }

    public void restoreBackup(String fileName) throws Exception {
        renameFile(fileName + BACKUP_EXTENSION, fileName);
    }

    public void deleteBackup(String fileName) {
        try {
            deleteObject(fileName + BACKUP_EXTENSION);
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * The suffix goes after the full path, matching the name backup creates.
     */
    public boolean hasBackup(String fileName) {
        return FileSystemStorage.getInstance().exists(getFullPath(fileName) + BACKUP_EXTENSION);
    }

    public boolean exists(String fileName) {
        return FileSystemStorage.getInstance().exists(getFullPath(fileName));
    }

    /**
     * Raw bytes of the same key encryptData uses; saveMessage and load encrypt these bytes to form
     * the checksum.
     */
    public byte[] getSynchronousKey() throws Exception {
        return Security.getInstance().getSynchronousKey(
                keyStoreManager.getKeyStoreFilename(),
                keyStoreManager.getKeyStorePassword(),
                keyStoreManager.getKeyAlias(),
                keyStoreManager.getKeyPassword()).getKey();
    }

    /**
     * Native form of the archive folder's full path.
     */
    public String getArchivePath() {
        return Storage.getNativePath(FileSystemStorage.getInstance().getAppHomePath() + archive);
    }

    /**
     * Called by closeBatch between saving the closed mark and the replicator events; empty unless
     * a subclass overrides it.
     */
    protected void archiveBatch(String hostName, String batchId, String merchantId) throws Exception {
    }

    /**
     * Pings the payment host. The default implementation always reports success.
     *
     * @return true if the payment host is reachable.
     */
    public boolean ping() {
        return true;
    }

    /**
     * Defaults for subclasses to override: reversal and partial reversal count as supported for
     * every card code, incremental auth as unsupported.
     */
    @Override
    public boolean supportsReversal(String cardCode) {
        return true;
    }

    @Override
    public boolean supportsPartialReversal(String cardCode) {
        return true;
    }

    @Override
    public boolean supportsIncrementalAuth() {
        return false;
    }

    /**
     * Matches request files of any host, merchant and batch; backups end in .bak and so are left
     * out.
     */
    protected class AnyRequestFilter implements com.codename1.io.File.FilenameFilter {

        public AnyRequestFilter() {
        }

        @Override
        public boolean accept(com.codename1.io.File dir, String name) {
            return name.contains("_batch_") && name.contains("_req_") && name.endsWith(FILE_EXTENSION);
        }

    }

    /**
     * Matches by prefix only, so backups of matched files are included, and a prefix ending in
     * _batch_ also matches batch files.
     */
    public class RequestFilter implements com.codename1.io.File.FilenameFilter {
        private final String filter;

        public RequestFilter (String filter) {
            this.filter = filter;
        }

        @Override
        public boolean accept(com.codename1.io.File dir, String name) {
            return name.startsWith(filter);
        }

    }

    /**
     * Batch files under the prefix, with request files left out; backups of batch files still
     * match.
     */
    protected class BatchFilter implements com.codename1.io.File.FilenameFilter {
        private final String filter;

        public BatchFilter (String filter) {
            this.filter = filter;
        }

        @Override
        public boolean accept(com.codename1.io.File dir, String name) {
            return name.startsWith(filter) && !name.contains("_req_");
        }

    }

    /**
     * Matches this merchant's request files outside currentBatchId, and only names ending in .phn.
     * For host H, merchant M1 and batch 3, H_batch_M1_2_req_5.phn passes and
     * H_batch_M1_3_req_6.phn does not.
     */
    protected class ArchiveReferenceFilter implements com.codename1.io.File.FilenameFilter {
        private final String hostName;
        private final String currentBatchId;
        private final String merchantId;

        public ArchiveReferenceFilter (String hostName, String currentBatchId, String merchantId) {
            this.hostName = hostName;
            this.currentBatchId = currentBatchId;
            this.merchantId = merchantId;
        }

        @Override
        public boolean accept(com.codename1.io.File dir, String name) {
            return name.startsWith(hostName + "_batch_"+ merchantId + "_")
                   && !name.startsWith(hostName + "_batch_"+ merchantId + "_" + currentBatchId + "_req_")
                   && name.contains("_req_")
                   && name.endsWith(FILE_EXTENSION);
        }
    }


    /**
     * Mappable group record holding a name with subtotal and tax as long amounts, stored under the
     * keys name, subTotal and tax after whatever MappableAdapter reads and writes.
     */
    public static class ParentGroupItem extends MappableAdapter {
        protected String name;
        protected long subTotal;
        protected long tax;

        public ParentGroupItem() {
        }

        @Override
        public void read(MappingFactory factory, java.util.Map map) throws Exception {
            super.read(factory, map);
            setName(factory.getString(map, "name"));
            setSubTotal(factory.getLong(map, "subTotal"));
            setTax(factory.getLong(map, "tax"));
        }

        @Override
        public java.util.Map write(MappingFactory factory, boolean writeAll) {
            java.util.Map map = super.write(factory, writeAll);
            factory.put(map, "name", getName());
            factory.put(map, "subTotal", getSubTotal());
            factory.put(map, "tax", getTax());
            return map;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getSubTotal() {
            return subTotal;
        }

        public void setSubTotal(long subTotal) {
            this.subTotal = subTotal;
        }

        public long getTax() {
            return tax;
        }

        public void setTax(long tax) {
            this.tax = tax;
        }
    }
}

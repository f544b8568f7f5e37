package com.belsatro.sdk.db.realm;

import android.content.Context;
import android.os.Looper;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.concurrency.NamedThreadFactory;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Belsatro modified Realm class
 *
 * All SDK Realm transactions are performed on a single shared transactional thread.
 */
public class BelsatroRealm {

    /**
     * Passed to Realm as the schema version and saved to preferences after a successful open, so
     * raising it sends the next launch through the migration path.
     */
    private static final int REALM_VERSION = BelsatroRealm.BelsatroRealmVersion.VERSION_443;

    private static BelsatroRealm instance;
    private static BelsatroMigrationOverride migrationOverride;
    private static final String TAG = "BelsatroRealm";

    private static final String DB_NAME = "BelsatroSDK.threadRealm";

    //Workaround to detect Realm looper to avoid deadlock (attempting to transact on same thread twice)
    private Looper threadLooper;
    //Shared thread to execute all necessary SDK RealmObject transactions on
    private ExecutorService thread;
    //Thread Realm
    private Realm threadRealm;
    private RealmConfiguration realmConfiguration;

    private static final String REALM_VERSION_PREFERENCE = "realm_version_preference";

    /** Versions used to perform migrations when database version changes **/
    public static final class BelsatroRealmVersion {
        static final int VERSION_400 = 400;
        static final int VERSION_401 = 401;
        static final int VERSION_402 = 402;
        static final int VERSION_403 = 403;
        static final int VERSION_404 = 404;
        static final int VERSION_405 = 405;
        static final int VERSION_406 = 406;
        static final int VERSION_407 = 407;
        static final int VERSION_408 = 408;
        static final int VERSION_409 = 409;
        static final int VERSION_410 = 410;
        static final int VERSION_411 = 411;
        static final int VERSION_420 = 420;
        static final int VERSION_421 = 421;
        static final int VERSION_422 = 422;
        static final int VERSION_423 = 423;
        static final int VERSION_424 = 424;
        static final int VERSION_425 = 425;
        static final int VERSION_426 = 426;
        static final int VERSION_427 = 427;
        static final int VERSION_428 = 428;
        static final int VERSION_429 = 429;
        static final int VERSION_430 = 430;
        static final int VERSION_431 = 431;
        static final int VERSION_432 = 432;
        static final int VERSION_433 = 433;
        static final int VERSION_434 = 434;
        static final int VERSION_435 = 435;
        static final int VERSION_436 = 436;
        static final int VERSION_437 = 437;
        static final int VERSION_438 = 438;
        static final int VERSION_439 = 439;
        static final int VERSION_440 = 440;
        static final int VERSION_441 = 441;
        static final int VERSION_442 = 442;
        static final int VERSION_443 = 443;
    }

    /**
     * Initializes Belsatro Realm instance on a single thread.
     *
     * @param context to use to init Realm
     */
    public static void init(Context context) {
        // May run only once per process; a second call throws rather than replacing the executor
        // and the open Realm.
        if (instance != null) {
            throw new IllegalStateException("BelsatroRealm already initialized");
        }

        final long initStart = System.currentTimeMillis();

        // Assigned before the Realm is opened, so getInstance succeeds at once. Transactions
        // submitted early queue behind this init task on the single-thread executor and still find
        // the Realm open.
        instance = new BelsatroRealm();

        // One thread runs every transaction, because a Realm instance may only be used on the
        // thread that opened it.
        instance.thread = Executors.newSingleThreadExecutor(new NamedThreadFactory("Belsatro-realm", true));
        instance.thread.execute(() -> {
            //Make sure Looper is available
            if (Looper.myLooper() == null) {
                // The Looper is also recorded below so that nested transactions on this thread can
                // be detected.
                Looper.prepare();
            }

            //Initialize Realm
            io.realm.Realm.init(context);
            RealmConfiguration.Builder builder = createRealmBuilder();
            // Integer.MIN_VALUE means no version was ever stored, as on a first install, and falls
            // into the delete branch below.
            final int realmVersion = BelsatroSettings.preferences().loadInt(REALM_VERSION_PREFERENCE, Integer.MIN_VALUE);

            // Migrations
            if (realmVersion < BelsatroRealmVersion.VERSION_400) {
                builder.deleteRealmIfMigrationNeeded();
                QLog.d(TAG, "Realm: deleteRealmIfMigrationNeeded()");
            } else {
                // An override that returns true is responsible for setting up migration on the
                // builder itself; otherwise the SDK migration is used.
                if (migrationOverride != null && migrationOverride.overrideMigration(builder, realmVersion, REALM_VERSION)) {
                    QLog.i(TAG, "migration overridden");
                } else {
                    builder.migration(new BelsatroSdkRealmMigration());
                }
            }

            //Attempt to create Realm
            try {
                // If building or opening fails, including a failed migration, the Realm is
                // reopened with a fresh builder that deletes the file when migration is needed.
                // Cached data is lost, but init does not stop.
                instance.realmConfiguration = builder.build();
                instance.threadRealm = Realm.getInstance(instance.realmConfiguration);
            } catch (Exception e) {
                QLog.w(e, TAG, "Error building Realm, migration failed. Deleting realm.");
                QLog.d(TAG, "Performing fallback realm creation from deleted old realm");
                RealmConfiguration.Builder deletingBuilder = createRealmBuilder();
                deletingBuilder.deleteRealmIfMigrationNeeded();
                instance.realmConfiguration = deletingBuilder.build();
                instance.threadRealm = Realm.getInstance(instance.realmConfiguration);
            }

            // Save new realm version
            BelsatroSettings.preferences().storeInt(REALM_VERSION_PREFERENCE, REALM_VERSION);

            QLog.d(TAG, "Realm: " + instance.threadRealm.getPath());

            //Looper is set on thread, suppress inspection.
            @SuppressWarnings("ConstantConditions")
            Looper looper = Looper.myLooper();
            instance.threadLooper = looper;
        });
    }

    /**
     * Shared by the normal and fallback paths, so both open the same file name, modules and schema
     * version.
     */
    private static RealmConfiguration.Builder createRealmBuilder() {
        return new RealmConfiguration.Builder()
                .name(DB_NAME)
                .modules(new BelsatroRealmModule())
                .allowQueriesOnUiThread(true)
                .allowWritesOnUiThread(true)
                .schemaVersion(REALM_VERSION);
    }

    /**
     * Throws before init. After init it returns even while the Realm is still being opened on the
     * worker thread.
     */
    public static BelsatroRealm getInstance() {
        if (instance == null) {
            throw new IllegalStateException("BelsatroRealm not yet initialized");
        }
        return instance;
    }

    /**
     * Used by {@link #checkWriteLooper()} to detect calls made from the realm thread
     *
     * @return true if Looper of the current thread is also the looper of the realm thread
     */
    private static boolean isWriteLooper() {
        Looper currentThreadLooper = Looper.myLooper();
        // Each thread has at most one Looper, so an equal Looper means the caller is the realm
        // thread itself.
        return currentThreadLooper != null && currentThreadLooper.equals(instance.threadLooper);
    }

    private static void checkWriteLooper() {
        // A caller on the realm thread would submit to its own single-thread executor and wait on
        // it forever, so it fails fast instead.
        if (isWriteLooper()) {
            throw new IllegalStateException("Can not call BelsatroRealm transaction within another BelsatroRealm transaction");
        }
    }

    /**
     * Get Realm size in MB
     *
     * @return size in MB
     */
    @SuppressWarnings("unused")
    private double getRealmDBSizeInMB() {
        if (realmConfiguration == null) {
            return 0d;
        }
        // Converts bytes to MB; for example, a 3,145,728-byte file gives 3.0.
        return new File(realmConfiguration.getPath()).length() / (1024d * 1024d);
    }

    /**
     * BelsatroTransactionThread transaction that runs on thread
     *
     * @param helper tasks to execute on transactional thread
     * @param <Data> data type to be returned as result
     */
    private static <Data> Future<Data> submitBelsatroTransaction(BelsatroRealmHelper<Data> helper) {
        // Every transaction uses the one Realm instance opened during init.
        checkWriteLooper();

        return instance.thread
                .submit(() -> helper.executeTransactions(instance.threadRealm));
    }

    /**
     * Post Transaction to BelsatroRealm thread as a runnable
     * Transaction must be initialized before the transaction is posted to the thread
     * @param helper One or more Realm transactions, that return the specified Data object
     */
    public static <Data> void postTransaction(final BelsatroRealmHelper<Data> helper){
        // Submitting and waiting happen on a work thread, so the caller never blocks. Failures are
        // only logged here.
        BelsatroWorkService.execute(() -> {
            Future<Data> result = submitBelsatroTransaction(helper);
            try {
                result.get();
            } catch (InterruptedException | ExecutionException e) {
                QLog.w(e, TAG, "Error executing Belsatro Realm Data Future transaction");
            }
        });
    }

    /**
     * Execute synchronous transaction on BelsatroRealm thread
     * @param helper One or more Realm transactions, that return the specified Data object
     * @param <Data> Data type that is about to be returned
     * @return transaction result Data
     */
    public static <Data> Data getData(BelsatroRealmHelper<Data> helper) {
        // Blocks the calling thread until the realm thread finishes. Returns null if the wait is
        // interrupted or fails.
        Future<Data> result = submitBelsatroTransaction(helper);
        Data data = null;
        try {
            // The result listener was already posted by executeTransactions.
            data = result.get();
        } catch (InterruptedException | ExecutionException e) {
            QLog.w(e, TAG, "Error realm transaction");
        }
        return data;
    }

    /**
     * Setter for custom migration outride that can be used to override behaviour of migration to latest version in Realm init
     *
     * @param migrationOverride to override default migration
     */
    public static void setMigrationOverride(BelsatroMigrationOverride migrationOverride) {
        // Read only by the init task, so it must be set before init to affect this launch.
        BelsatroRealm.migrationOverride = migrationOverride;
    }

    /**
     * Convert Zulu times, e.g. "2010-05-22T20:00:00Z" into Java Date
     */
    public static class ZuluDateDeserializer implements JsonDeserializer<Date> {
        private static final String TAG = "ZuluTimeDeserializer";
        private final SimpleDateFormat timeFormat;

        public ZuluDateDeserializer(String datePattern) {
            timeFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
            // Fixed to UTC so that the literal 'Z' suffix is read as UTC whatever the device zone;
            // "2010-05-22T20:00:00Z" becomes 20:00 UTC.
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String value = json.getAsString();
            try {
                // An unparseable value gives a null Date instead of failing the whole document.
                return timeFormat.parse(value);
            } catch (Exception e) {
                QLog.w(e, TAG, "Error parsing date!");
                return null;
            }
        }
    }

    /**
     * Convert Date time back to zulu format using Belsatro util
     */
    public static class DateZuluSerializer implements JsonSerializer<Date> {
        private DateZuluSerializer() {}

        @Override
        public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
            return context.serialize(BelsatroUtil.time().formatServerTime(date));
        }
    }

    /**
     * Convert String list to RealmList<String> back. Needed for creating custom Realm list deserializer
     */
    public static class RealmStringListConverter implements JsonSerializer<RealmList<String>>, JsonDeserializer<RealmList<String>> {
        private RealmStringListConverter() {}

        @Override
        public RealmList<String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            RealmList<String> d = new RealmList<>();
            for (JsonElement s : (Iterable<JsonElement>) json.getAsJsonArray()) {
                d.add(s.getAsString());
            }
            return d;
        }

        @Override
        public JsonElement serialize(RealmList<String> src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray l = new JsonArray();
            for (String s : src) {
                l.add(context.serialize(s));
            }
            return l;
        }
    }

    public static class CustomDataDeserializer implements JsonDeserializer<BelsatroCustomData> {
        private CustomDataDeserializer() {}

        @Override
        public BelsatroCustomData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Keeps the raw JSON text of whatever element is found, object or not; getJSON later
            // returns null for anything that is not an object.
            BelsatroCustomData data = new BelsatroCustomData();
            data.setCustomData(json.toString());

            return data;
        }
    }

    public static Gson getGsonParser() {
        return getGsonParserBuilder().create();
    }

    public static GsonBuilder getGsonParserBuilder() {
        return new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        return f.getDeclaringClass().equals(io.realm.RealmObject.class);
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .registerTypeAdapter(Date.class, new ZuluDateDeserializer("yyyy-MM-dd'T'HH:mm:ss'Z'"))
                .registerTypeAdapter(Date.class, new DateZuluSerializer())
                .registerTypeAdapter(BelsatroCustomData.class, new CustomDataDeserializer())
                .registerTypeAdapter(new TypeToken<RealmList<String>>() {}.getType(), new RealmStringListConverter());
    }
}

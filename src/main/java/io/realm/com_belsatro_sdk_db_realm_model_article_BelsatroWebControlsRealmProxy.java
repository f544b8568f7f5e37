/*
 * Maps the BelsatroWebControls model, which has four required boolean flags, onto a Realm table
 * row. BelsatroWebControlsColumnInfo resolves each property name to a column key once per schema.
 * The proxy's getters and setters then read and write the row through those keys and the
 * proxyState that realm$injectObjectContext sets up. The static helpers bring data in from JSON
 * objects, JSON streams or unmanaged instances, either by building a managed proxy via
 * OsObjectBuilder and newProxyInstance or by writing rows directly through native table calls.
 * createDetachedCopy copies a managed row back into a plain object, and the cache maps passed
 * between helpers stop one source object from being written twice.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.belsatro.sdk.db.realm.model.article.BelsatroWebControls;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxy extends BelsatroWebControls
    implements RealmObjectProxy, com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxyInterface {

  /**
   * Holds the column key for each of the four properties, looked up by name in the schema's
   * BelsatroWebControls object, so accessors read keys from here rather than hard-coding them.
   */
  public static final class BelsatroWebControlsColumnInfo extends ColumnInfo {
    long isRefreshColKey;
    long isBackColKey;
    long isForwardColKey;
    long isOpenInBrowserColKey;

    public BelsatroWebControlsColumnInfo(OsSchemaInfo schemaInfo) {
      // Sized for the four columns registered below; adding a property means raising this count as
      // well.
      super(4);
      OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("BelsatroWebControls");
      this.isRefreshColKey = addColumnDetails("isRefresh", "isRefresh", objectSchemaInfo);
      this.isBackColKey = addColumnDetails("isBack", "isBack", objectSchemaInfo);
      this.isForwardColKey = addColumnDetails("isForward", "isForward", objectSchemaInfo);
      this.isOpenInBrowserColKey = addColumnDetails("isOpenInBrowser", "isOpenInBrowser", objectSchemaInfo);
    }

    /**
     * Backs copy(boolean): mutable is passed through to ColumnInfo, and the keys are then copied
     * field by field.
     */
    public BelsatroWebControlsColumnInfo(ColumnInfo src, boolean mutable) {
      super(src, mutable);
      copy(src, this);
    }

    @Override
    public final ColumnInfo copy(boolean mutable) {
      return new BelsatroWebControlsColumnInfo(this, mutable);
    }

    @Override
    public final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
      final BelsatroWebControlsColumnInfo src = (BelsatroWebControlsColumnInfo) rawSrc;
      final BelsatroWebControlsColumnInfo dst = (BelsatroWebControlsColumnInfo) rawDst;
      dst.isRefreshColKey = src.isRefreshColKey;
      dst.isBackColKey = src.isBackColKey;
      dst.isForwardColKey = src.isForwardColKey;
      dst.isOpenInBrowserColKey = src.isOpenInBrowserColKey;
    }
  }

  private static final String NO_ALIAS = "";
  /**
   * Built once when the class loads. Its four properties must match the four columns that
   * BelsatroWebControlsColumnInfo registers.
   */
  private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

  /**
   * Both stay null until realm$injectObjectContext runs, and every accessor dereferences them, so
   * they must be set before any getter or setter is used.
   */
  private BelsatroWebControlsColumnInfo columnInfo;
  private ProxyState<BelsatroWebControls> proxyState;

  public com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxy() {
    // Field initialisers of the superclass run before this line, so their values reach the setters
    // while isUnderConstruction is still true and take the default-value path.
    proxyState.setConstructionFinished();
  }

  @Override
  public void realm$injectObjectContext() {
    // Runs at most once per instance: the first call takes realm, row, column info and
    // default-value settings from the per-thread object context that newProxyInstance fills, and
    // later calls return immediately.
    if (this.proxyState != null) {
      return;
    }

    final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
    this.columnInfo = (BelsatroWebControlsColumnInfo) context.getColumnInfo();

    this.proxyState = new ProxyState<BelsatroWebControls>(this);
    proxyState.setRealm$realm(context.getRealm());
    proxyState.setRow$realm(context.getRow());
    proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
    proxyState.setExcludeFields$realm(context.getExcludeFields());
  }

  @Override
  public ProxyState<?> realmGet$proxyState() {
    return proxyState;
  }

  @Override
  public boolean realmGet$isRefresh() {
    // Throws if the realm is closed or used from the wrong thread, before the row is touched.
    proxyState.getRealm$realm().checkIfValid();
    return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isRefreshColKey);
  }

  @Override
  public void realmSet$isRefresh(boolean value) {
    // During construction the call comes from a field initialiser: the value is written only if
    // defaults are accepted, and the trailing true marks the write as a default value.
    if (proxyState.isUnderConstruction()) {
      // default value of the field was used and object is not loaded yet.
      if (!proxyState.getAcceptDefaultValue$realm()) return;
      final Row row = proxyState.getRow$realm();
      row.getTable().setBoolean(columnInfo.isRefreshColKey, row.getObjectKey(), value, true);

      return;
    }
    // Outside construction the realm is validated first, so a write to a closed realm throws
    // instead of reaching the row.
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setBoolean(columnInfo.isRefreshColKey, value);
  }

  @Override
  public boolean realmGet$isBack() {
    proxyState.getRealm$realm().checkIfValid();
    return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isBackColKey);
  }

  @Override
  public void realmSet$isBack(boolean value) {
    // Same construction-time rule as realmSet$isRefresh, applied to the isBack column.
    if (proxyState.isUnderConstruction()) {
      // default value of the field was used and object is not loaded yet.
      if (!proxyState.getAcceptDefaultValue$realm()) return;
      final Row row = proxyState.getRow$realm();
      row.getTable().setBoolean(columnInfo.isBackColKey, row.getObjectKey(), value, true);

      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setBoolean(columnInfo.isBackColKey, value);
  }

  @Override
  public boolean realmGet$isForward() {
    proxyState.getRealm$realm().checkIfValid();
    return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isForwardColKey);
  }

  @Override
  public void realmSet$isForward(boolean value) {
    // Same construction-time rule as realmSet$isRefresh, applied to the isForward column.
    if (proxyState.isUnderConstruction()) {
      // default value of the field was used and object is not loaded yet.
      if (!proxyState.getAcceptDefaultValue$realm()) return;
      final Row row = proxyState.getRow$realm();
      row.getTable().setBoolean(columnInfo.isForwardColKey, row.getObjectKey(), value, true);

      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setBoolean(columnInfo.isForwardColKey, value);
  }

  @Override
  public boolean realmGet$isOpenInBrowser() {
    proxyState.getRealm$realm().checkIfValid();
    return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isOpenInBrowserColKey);
  }

  @Override
  public void realmSet$isOpenInBrowser(boolean value) {
    // Same construction-time rule as realmSet$isRefresh, applied to the isOpenInBrowser column.
    if (proxyState.isUnderConstruction()) {
      // default value of the field was used and object is not loaded yet.
      if (!proxyState.getAcceptDefaultValue$realm()) return;
      final Row row = proxyState.getRow$realm();
      row.getTable().setBoolean(columnInfo.isOpenInBrowserColKey, row.getObjectKey(), value, true);

      return;
    }
    proxyState.getRealm$realm().checkIfValid();
    proxyState.getRow$realm().setBoolean(columnInfo.isOpenInBrowserColKey, value);
  }

  @SuppressWarnings("all")
  private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
    // Declares a non-embedded class with room for four persisted and zero computed properties; the
    // first count must match the addPersistedProperty calls below.
    OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("", "BelsatroWebControls", false, 4, 0);
    // Each flag is a BOOLEAN column that is not a primary key, not indexed and required, so null
    // can never be stored in it.
    builder.addPersistedProperty("", "isRefresh", RealmFieldType.BOOLEAN, false, false, true);
    builder.addPersistedProperty("", "isBack", RealmFieldType.BOOLEAN, false, false, true);
    builder.addPersistedProperty("", "isForward", RealmFieldType.BOOLEAN, false, false, true);
    builder.addPersistedProperty("", "isOpenInBrowser", RealmFieldType.BOOLEAN, false, false, true);
    return builder.build();
  }

  public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
    return expectedObjectSchemaInfo;
  }

  public static BelsatroWebControlsColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
    return new BelsatroWebControlsColumnInfo(schemaInfo);
  }

  public static String getSimpleClassName() {
    return "BelsatroWebControls";
  }

  public static final class ClassNameHelper {
    public static final String INTERNAL_CLASS_NAME = "BelsatroWebControls";
  }

  @SuppressWarnings("cast")
  public static BelsatroWebControls createOrUpdateUsingJsonObject(Realm realm, JSONObject json,
      boolean update) throws JSONException {
    final List<String> excludeFields = Collections.<String> emptyList();
    // The empty exclude list and the true flag let field-initialiser defaults reach the new row
    // before the JSON values overwrite them.
    BelsatroWebControls obj = realm.createObjectInternal(BelsatroWebControls.class, true, excludeFields);
    final com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxyInterface objProxy = (com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxyInterface) obj;
    if (json.has("isRefresh")) {
      if (json.isNull("isRefresh")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'isRefresh' to null.");
      } else {
        objProxy.realmSet$isRefresh((boolean) json.getBoolean("isRefresh"));
      }
    }
    if (json.has("isBack")) {
      if (json.isNull("isBack")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'isBack' to null.");
      } else {
        objProxy.realmSet$isBack((boolean) json.getBoolean("isBack"));
      }
    }
    if (json.has("isForward")) {
      if (json.isNull("isForward")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'isForward' to null.");
      } else {
        objProxy.realmSet$isForward((boolean) json.getBoolean("isForward"));
      }
    }
    if (json.has("isOpenInBrowser")) {
      if (json.isNull("isOpenInBrowser")) {
        throw new IllegalArgumentException("Trying to set non-nullable field 'isOpenInBrowser' to null.");
      } else {
        objProxy.realmSet$isOpenInBrowser((boolean) json.getBoolean("isOpenInBrowser"));
      }
    }
    return obj;
  }

  @SuppressWarnings("cast")
  public static BelsatroWebControls createUsingJsonStream(Realm realm, JsonReader reader)
      throws IOException {
    BelsatroWebControls obj = new BelsatroWebControls();
    final com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxyInterface objProxy = (com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxyInterface) obj;
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("isRefresh")) {
        if (reader.peek() == JsonToken.NULL) {
          throw e_2.a(reader, "Trying to set non-nullable field 'isRefresh' to null.");
        } else {
          objProxy.realmSet$isRefresh((boolean) reader.nextBoolean());
        }
      } else if (name.equals("isBack")) {
        if (reader.peek() == JsonToken.NULL) {
          throw e_2.a(reader, "Trying to set non-nullable field 'isBack' to null.");
        } else {
          objProxy.realmSet$isBack((boolean) reader.nextBoolean());
        }
      } else if (name.equals("isForward")) {
        if (reader.peek() == JsonToken.NULL) {
          throw e_2.a(reader, "Trying to set non-nullable field 'isForward' to null.");
        } else {
          objProxy.realmSet$isForward((boolean) reader.nextBoolean());
        }
      } else if (name.equals("isOpenInBrowser")) {
        if (reader.peek() == JsonToken.NULL) {
          throw e_2.a(reader, "Trying to set non-nullable field 'isOpenInBrowser' to null.");
        } else {
          objProxy.realmSet$isOpenInBrowser((boolean) reader.nextBoolean());
        }
      } else {
        // Skipping the value leaves the reader on the next name, so unrelated keys never stop the
        // loop.
        reader.skipValue();
      }
    }
    reader.endObject();
    // The managed result of copyToRealm is returned, not the unmanaged obj.
    return realm.copyToRealm(obj);
  }

  /**
   * A live proxy already in a realm at the same path is returned as is, and one from a realm on
   * another thread is rejected. Frozen objects and objects from other realms fall through to the
   * cache check and then copy.
   */
  public static BelsatroWebControls copyOrUpdate(Realm realm, BelsatroWebControlsColumnInfo columnInfo, BelsatroWebControls object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
    if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
      final RealmObjectProxy realmObjectProxy = (RealmObjectProxy) object;
      final BaseRealm otherRealm = realmObjectProxy.realmGet$proxyState().getRealm$realm();
      if (otherRealm != null) {
        if (otherRealm.threadId != realm.threadId) {
          throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        if (otherRealm.getPath().equals(realm.getPath())) {
          return object;
        }
      }
    }
    final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
    // The cache holds source objects already copied in this operation, so the same instance maps
    // to one row.
    RealmObjectProxy cachedRealmObject = cache.get(object);
    if (cachedRealmObject != null) {
      return (BelsatroWebControls) cachedRealmObject;
    } else {
      return copy(realm, columnInfo, object, update, cache, flags);
    }
  }

  /**
   * Reads the four values through the source's getters, so the source may be unmanaged or belong
   * to another realm, and then creates one row with all columns set together.
   */
  public static BelsatroWebControls copy(Realm realm, BelsatroWebControlsColumnInfo columnInfo, BelsatroWebControls newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
    RealmObjectProxy cachedRealmObject = cache.get(newObject);
    if (cachedRealmObject != null) {
      return (BelsatroWebControls) cachedRealmObject;
    }

    Table table = realm.getTable(BelsatroWebControls.class);
    OsObjectBuilder builder = new OsObjectBuilder(table, flags);

    // Add all non-"object reference" fields
    builder.addBoolean(columnInfo.isRefreshColKey, newObject.realmGet$isRefresh());
    builder.addBoolean(columnInfo.isBackColKey, newObject.realmGet$isBack());
    builder.addBoolean(columnInfo.isForwardColKey, newObject.realmGet$isForward());
    builder.addBoolean(columnInfo.isOpenInBrowserColKey, newObject.realmGet$isOpenInBrowser());

    // Create the underlying object and cache it
    com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxy realmObjectCopy = newProxyInstance(realm, builder.createNewObject());
    // Caching the new proxy lets later references to newObject in the same operation reuse it
    // instead of creating a second row.
    cache.put(newObject, realmObjectCopy);

    return realmObjectCopy;
  }

  /**
   * A proxy that already lives in a realm at this path returns early without writing. Otherwise a
   * new row is created, its key goes into cache before the columns are set, and each flag is
   * written through the table's native pointer, with the final false marking it as an explicit
   * value rather than a default.
   */
  public static long insert(Realm realm, BelsatroWebControls object, Map<RealmModel,Long> cache) {
    if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
      RealmObjectProxy proxy = (RealmObjectProxy) object;
      if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
        return c_2.a(proxy);
      }
    }
    Table table = realm.getTable(BelsatroWebControls.class);
    // The raw pointer lets columns be set through static native calls without building a Row
    // object.
    long tableNativePtr = table.getNativePtr();
    BelsatroWebControlsColumnInfo columnInfo = (BelsatroWebControlsColumnInfo) realm.getSchema().getColumnInfo(BelsatroWebControls.class);
    long objKey = OsObject.createRow(table);
    cache.put(object, objKey);
    Table.nativeSetBoolean(tableNativePtr, columnInfo.isRefreshColKey, objKey, object.realmGet$isRefresh(), false);
    Table.nativeSetBoolean(tableNativePtr, columnInfo.isBackColKey, objKey, object.realmGet$isBack(), false);
    Table.nativeSetBoolean(tableNativePtr, columnInfo.isForwardColKey, objKey, object.realmGet$isForward(), false);
    Table.nativeSetBoolean(tableNativePtr, columnInfo.isOpenInBrowserColKey, objKey, object.realmGet$isOpenInBrowser(), false);
    return objKey;
  }

  /**
   * Table, pointer and column info are looked up once for the whole batch, and each element must
   * be a BelsatroWebControls or the cast throws.
   */
  public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
    Table table = realm.getTable(BelsatroWebControls.class);
    long tableNativePtr = table.getNativePtr();
    BelsatroWebControlsColumnInfo columnInfo = (BelsatroWebControlsColumnInfo) realm.getSchema().getColumnInfo(BelsatroWebControls.class);
    BelsatroWebControls object = null;
    while (objects.hasNext()) {
      object = (BelsatroWebControls) objects.next();
      // Objects already in cache are skipped, so an object that appears twice in the iterator gets
      // only one row.
      if (cache.containsKey(object)) {
        continue;
      }
      if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
        RealmObjectProxy proxy = (RealmObjectProxy) object;
        if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
          // A proxy already in this realm is recorded under its existing key and no new row is
          // written.
          cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
          continue;
        }
      }
      long objKey = OsObject.createRow(table);
      cache.put(object, objKey);
      Table.nativeSetBoolean(tableNativePtr, columnInfo.isRefreshColKey, objKey, object.realmGet$isRefresh(), false);
      Table.nativeSetBoolean(tableNativePtr, columnInfo.isBackColKey, objKey, object.realmGet$isBack(), false);
      Table.nativeSetBoolean(tableNativePtr, columnInfo.isForwardColKey, objKey, object.realmGet$isForward(), false);
      Table.nativeSetBoolean(tableNativePtr, columnInfo.isOpenInBrowserColKey, objKey, object.realmGet$isOpenInBrowser(), false);
    }
  }

  /**
   * Follows the same steps as the single-object insert: early return for a same-path proxy,
   * otherwise a new row with all four flags written through the native pointer.
   */
  public static long insertOrUpdate(Realm realm, BelsatroWebControls object, Map<RealmModel,Long> cache) {
    if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
      RealmObjectProxy proxy = (RealmObjectProxy) object;
      if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
        return c_2.a(proxy);
      }
    }
    Table table = realm.getTable(BelsatroWebControls.class);
    long tableNativePtr = table.getNativePtr();
    BelsatroWebControlsColumnInfo columnInfo = (BelsatroWebControlsColumnInfo) realm.getSchema().getColumnInfo(BelsatroWebControls.class);
    long objKey = OsObject.createRow(table);
    cache.put(object, objKey);
    Table.nativeSetBoolean(tableNativePtr, columnInfo.isRefreshColKey, objKey, object.realmGet$isRefresh(), false);
    Table.nativeSetBoolean(tableNativePtr, columnInfo.isBackColKey, objKey, object.realmGet$isBack(), false);
    Table.nativeSetBoolean(tableNativePtr, columnInfo.isForwardColKey, objKey, object.realmGet$isForward(), false);
    Table.nativeSetBoolean(tableNativePtr, columnInfo.isOpenInBrowserColKey, objKey, object.realmGet$isOpenInBrowser(), false);
    return objKey;
  }

  /**
   * Uses the same batch loop, cache rule and same-realm rule as the iterator form of insert.
   */
  public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
    Table table = realm.getTable(BelsatroWebControls.class);
    long tableNativePtr = table.getNativePtr();
    BelsatroWebControlsColumnInfo columnInfo = (BelsatroWebControlsColumnInfo) realm.getSchema().getColumnInfo(BelsatroWebControls.class);
    BelsatroWebControls object = null;
    while (objects.hasNext()) {
      object = (BelsatroWebControls) objects.next();
      if (cache.containsKey(object)) {
        continue;
      }
      if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
        RealmObjectProxy proxy = (RealmObjectProxy) object;
        if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
          cache.put(object, proxy.realmGet$proxyState().getRow$realm().getObjectKey());
          continue;
        }
      }
      long objKey = OsObject.createRow(table);
      cache.put(object, objKey);
      Table.nativeSetBoolean(tableNativePtr, columnInfo.isRefreshColKey, objKey, object.realmGet$isRefresh(), false);
      Table.nativeSetBoolean(tableNativePtr, columnInfo.isBackColKey, objKey, object.realmGet$isBack(), false);
      Table.nativeSetBoolean(tableNativePtr, columnInfo.isForwardColKey, objKey, object.realmGet$isForward(), false);
      Table.nativeSetBoolean(tableNativePtr, columnInfo.isOpenInBrowserColKey, objKey, object.realmGet$isOpenInBrowser(), false);
    }
  }

  public static BelsatroWebControls createDetachedCopy(BelsatroWebControls realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
    // Returns null when maxDepth has been passed or the input is null.
    if (currentDepth > maxDepth || realmObject == null) {
      return null;
    }
    // The cache maps each managed object to its plain copy and the shallowest depth at which it
    // was seen.
    CacheData<RealmModel> cachedObject = cache.get(realmObject);
    BelsatroWebControls unmanagedObject;
    if (cachedObject == null) {
      unmanagedObject = new BelsatroWebControls();
      cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
    } else {
      // Reuse cached object or recreate it because it was encountered at a lower depth.
      if (currentDepth >= cachedObject.minDepth) {
        return (BelsatroWebControls)cachedObject.object;
      }
      unmanagedObject = (BelsatroWebControls)cachedObject.object;
      cachedObject.minDepth = currentDepth;
    }
    Realm objectRealm = (Realm) ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm$realm();
    // The model has no links, so only these four values are copied and depth matters only for the
    // object itself.
    unmanagedObject.realmSet$isRefresh(realmObject.realmGet$isRefresh());
    unmanagedObject.realmSet$isBack(realmObject.realmGet$isBack());
    unmanagedObject.realmSet$isForward(realmObject.realmGet$isForward());
    unmanagedObject.realmSet$isOpenInBrowser(realmObject.realmGet$isOpenInBrowser());
    return unmanagedObject;
  }

  public static com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxy newProxyInstance(BaseRealm realm, Row row) {
    // Ignore default values
    final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
    // The false keeps field initialisers from overwriting the stored row while the constructor
    // runs, and realm$injectObjectContext reads these values.
    objectContext.set(realm, row, realm.getSchema().getColumnInfo(BelsatroWebControls.class), false, Collections.<String> emptyList());
    com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxy obj = new com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxy();
    // Clearing the context stops it from being picked up by the next proxy built on this thread.
    objectContext.clear();
    return obj;
  }

  @Override
  public String toString() {
    // A deleted or closed object prints a fixed marker, because reading the row would throw.
    // Example of valid output: BelsatroWebControls =
    // proxy[{isRefresh:true},{isBack:false},{isForward:false},{isOpenInBrowser:true}].
    if (!RealmObject.isValid(this)) {
      return "Invalid object";
    }
    StringBuilder stringBuilder = new StringBuilder("BelsatroWebControls = proxy[");
    stringBuilder.append("{isRefresh:");
    stringBuilder.append(realmGet$isRefresh());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{isBack:");
    stringBuilder.append(realmGet$isBack());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{isForward:");
    stringBuilder.append(realmGet$isForward());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{isOpenInBrowser:");
    stringBuilder.append(realmGet$isOpenInBrowser());
    stringBuilder.append("}");
    stringBuilder.append("]");
    return stringBuilder.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Only proxies of this exact class can be equal. An unmanaged BelsatroWebControls never equals
    // a proxy.
    if (o == null || getClass() != o.getClass()) return false;

    com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxy aBelsatroWebControls = (com_belsatro_sdk_db_realm_model_article_BelsatroWebControlsRealmProxy)o;

    // Equality needs the same realm path, frozen state and version, and then the same table and
    // object key, so the same row seen at two different versions is not equal.
    BaseRealm realm = proxyState.getRealm$realm();
    BaseRealm otherRealm = aBelsatroWebControls.proxyState.getRealm$realm();
    String path = realm.getPath();
    String otherPath = otherRealm.getPath();
    if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
    if (realm.isFrozen() != otherRealm.isFrozen()) return false;
    if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) return false;

    String tableName = b_2.a(proxyState);
    String otherTableName = b_2.a(aBelsatroWebControls.proxyState);
    if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

    // Object keys are compared only after path, version and table match, because a key alone does
    // not identify a row across tables.
    if (proxyState.getRow$realm().getObjectKey() != aBelsatroWebControls.proxyState.getRow$realm().getObjectKey()) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines path, table name and object key, which equals also checks, so equal proxies hash
    // alike; version and frozen state are left out, which only means more proxies can share a
    // hash.
    String realmName = proxyState.getRealm$realm().getPath();
    String tableName = b_2.a(proxyState);
    long objKey = proxyState.getRow$realm().getObjectKey();

    int result = 17;
    result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
    result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
    // Folds the 64-bit key into an int by XOR-ing its high and low halves. Example: key 1 gives 1,
    // and key 2^32 gives 2^32+1, which truncates to 1.
    result = 31 * result + (int) (objKey ^ (objKey >>> 32));
    return result;
  }
}

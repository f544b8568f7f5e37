/*
 * Parses and stores a city, keyed by its ID, with its city, state and country names. Reading goes
 * through readCity, which parses one JSON value with the shared parser. It then fills a missing
 * country or state name from the values the caller passes in.
 */
package com.belsatro.sdk.db.realm.model.location;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A city.
 */
public class BelsatroCityLocationData extends RealmObject {

    /**
     * Read from either "id" or "uuid", and when Gson writes the object out it uses "id". As the
     * primary key, it allows only one stored city per ID.
     */
    @PrimaryKey
    @Expose
    @SerializedName(value = "id", alternate = {"uuid"})
    private String uuid;

    @Expose
    @SerializedName(value = "name", alternate = {"city_name"})
    private String cityName;

    @Expose
    @SerializedName("country_name")
    private String countryName;

    @Expose
    @SerializedName("state_name")
    private String stateName;

    public String getUuid() {
        return uuid;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public void setLocationUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Reads one city from the source; country and state names given here fill in what the city
     * itself leaves out.
     */
    public static BelsatroCityLocationData readCity(JsonReader source, String countryName, String stateName) {
        BelsatroCityLocationData city = BelsatroRealm.getGsonParser().fromJson(source, BelsatroCityLocationData.class);
        // The null check covers a JSON null, which the parser returns as null. For example, when
        // the JSON lacks "country_name" and countryName is "X", the city ends up with "X", while a
        // name present in the JSON is kept.
        if (city != null && city.countryName == null) city.countryName = countryName;
        if (city != null && city.stateName == null) city.stateName = stateName;
        return city;
    }
}

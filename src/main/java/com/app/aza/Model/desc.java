/*
 * An unchanging trip record: the constructor stores its nine values and each getter hands one back
 * unchanged. Coordinates and price stay text as given, so a malformed number only fails where a
 * caller converts it.
 */
package com.app.aza.Model;

/**
 * A trip of safar_moshtari: the mabda (origin) is address1, the maghsad (destination) address2.
 */
public class desc {
    private final int id;
    private final String date, lat1, lon1, lat2, lon2, address1, address2, price;

    public desc(int id, String date, String lat1, String lon1, String lat2, String lon2, String address1, String address2, String price) {
        this.id = id;
        this.date = date;
        this.lat1 = lat1;
        this.lon1 = lon1;
        this.lat2 = lat2;
        this.lon2 = lon2;
        this.address1 = address1;
        this.address2 = address2;
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getLat1() {
        return lat1;
    }

    public String getLon1() {
        return lon1;
    }

    public String getLat2() {
        return lat2;
    }

    public String getLon2() {
        return lon2;
    }

    /**
     * The origin and destination getters read address1 and address2 under these names, so callers
     * never see the address fields' own names.
     */
    public String getMabda() {
        return address1;
    }

    public String getMaghsad() {
        return address2;
    }

    public String getPrice() {
        return price;
    }
}

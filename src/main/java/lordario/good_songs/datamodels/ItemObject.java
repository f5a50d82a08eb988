/*
 * A read-only record: no constructor or setter assigns the fields, so they stay 0 or null unless
 * filled by reflection, and the getters only return them unchanged.
 */
package lordario.good_songs.datamodels;

// a song of data.json's "items_data": title = t1 + t2, artist = a1 + a2
public class ItemObject {
    private int id;
    private int tab;
    private String img;
    private String t1;
    private String t2;
    private String url;
    private String a1;
    private String a2;

    public int getId() {
        return id;
    }

    public int getTab() {
        return tab;
    }

    public String getImg() {
        return img;
    }

    public String getT1() {
        return t1;
    }

    public String getT2() {
        return t2;
    }

    public String getUrl() {
        return url;
    }

    public String getA1() {
        return a1;
    }

    public String getA2() {
        return a2;
    }
}

/*
 * A read-only title and locale code pair with no setters.
 */
package lordario.good_songs.datamodels;

// a language of data.json's "lngs_data"
public class LngItem {
    private String title;
    private String locale;

    public String getTitle() {
        return title;
    }

    public String getLocale() {
        return locale;
    }
}

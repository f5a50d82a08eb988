package lordario.good_songs.datamodels;

// a tab of data.json's "tabs_data": name is a TabNames value, stringValue the name of its title string
public class TabItem {
    private int id;
    private int pos;
    private String name;
    private String stringValue;

    public int getId() {
        return id;
    }

    public int getPos() {
        return pos;
    }

    public String getName() {
        return name;
    }

    public String getStringValue() {
        return stringValue;
    }
}

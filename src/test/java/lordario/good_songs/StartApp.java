/*
 * Launches the app to its main screen and prints the activity class, every tab title (marking the
 * pager's current page), and the title and subtitle of each song on the selected tab. It then
 * renders the window's decor view into a bitmap and writes it as a PNG under target/.
 */
package lordario.good_songs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.io.FileOutputStream;
import java.util.List;

import lordario.good_songs.datamodels.SongModel;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as a new user would, without a device: mvn -B -q test -Dtest=StartApp */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        MyGalleryActivity main = launchToMainScreen();
        ViewPager pager = main.findViewById(R.id.viewpager);
        System.out.println("=== Good Songs: " + main.getClass().getSimpleName());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("tab " + i + ": " + pager.getAdapter().getPageTitle(i) + (i == pager.getCurrentItem() ? "  (selected)" : ""));
        }
        // The pager position is first mapped to a tab id, because songs are stored by tab id.
        List<SongModel> songs = SongsController.inst().getListByTab(TabsService.inst().getIdByPosition(pager.getCurrentItem()));
        for (SongModel s : songs) {
            System.out.println("  " + s.title + " - " + s.subtitle);
        }
        View root = main.getWindow().getDecorView();
        // `Bitmap.createBitmap` throws on a zero width or height, so the decor view must already
        // be laid out when this runs.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // This draw yields real pixels only because the class runs in Robolectric's native
        // graphics mode.
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory. PNG is lossless, so the quality argument
        // 100 has no effect. Try-with-resources closes the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}

package scratch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.sdk.activity.content.article.*;
import com.belsatro.studio.AppRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class H24ScratchTest {
    @Test
    public void look() throws Exception {
        Activity screen = AppRunner.start(null);
        ArticleContentFragment article = ContentRun.content(screen, R.id.belsatro_screen_main_fragment, ArticleContentFragment.class);
        RecyclerView list = article.articleView.findViewById(R.id.belsatro_article_content_recycler);
        AppRunner.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && !article.loading, 10_000);
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ((androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(Integer.parseInt(System.getenv().getOrDefault("H24POS", "6")), 0);
        AppRunner.idle(3000);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        for (int c = 0; c < list.getChildCount(); c++) System.out.println("CHILD " + list.getChildAdapterPosition(list.getChildAt(c)) + " " + list.getChildAt(c).getHeight() + " " + AppRunner.texts(list.getChildAt(c)));
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (java.io.OutputStream out = new java.io.FileOutputStream("/tmp/h24-scratch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

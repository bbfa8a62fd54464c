/*
 * Pages a ViewPager through server images given as a list of paths, one ImageView per page.
 * instantiateItem builds and adds the view and returns that view as the page key, which
 * isViewFromObject matches by identity and destroyItem removes.
 */
package link.bfast.openyourdive.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import link.bfast.openyourdive.remote.LoginServiceGenerator;

public class ImageAdapter extends PagerAdapter {
    private Context context;
    private List<String> pathList;

    public ImageAdapter(Context context, List<String> pathList) {
        this.context = context;
        this.pathList = pathList;
    }

    @Override
    public int getCount() {
        return pathList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        String header = LoginServiceGenerator.BASE_URL.substring(0, LoginServiceGenerator.BASE_URL.length() - 1);
        ImageView imageView = new ImageView(context);
        // Zero padding with CENTER_CROP fills the whole page, cropping images whose aspect ratio
        // differs from it.
        int padding = 0;
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // An empty path adds the page without loading anything, so it stays blank; other paths are
        // prefixed with BASE_URL minus its last character.
        if (!pathList.get(position).equals(""))
            Glide.with(context).load(header + pathList.get(position)).into(imageView);
        container.addView(imageView, 0);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }
}

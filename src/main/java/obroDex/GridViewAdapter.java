/*
 * Adapter that builds gallery cells for a set of document images. Each cell stacks a page label,
 * the image decoded from filepath at half resolution, and its filename. When filepath is null
 * there is one cell showing only filename[0] in larger text. The screen size read once in the
 * constructor decides image box size in landscape. In portrait the per-image width and height
 * arrays decide it.
 */
package obroDex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import rd.AThaiID.R;

public class GridViewAdapter extends BaseAdapter {
	private Activity activity;
    private String[] filepath;
    private String[] filename;
   	private int[] width;
	private int[] height;
	/**
	 * Screen size in pixels, captured once at construction; a later rotation does not update it.
	 */
	private int xwidth;
	private int yheight;
	
    public GridViewAdapter(Activity activity, String[] filepath, String[] filename, int[] width, int[] height) {
        this.activity = activity;
        this.filepath = filepath;
        this.filename = filename;
        this.width = width;
        this.height = height;
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	  	
	    Point point = new Point();

	    display.getSize(point);

	    xwidth = point.x;
	    yheight = point.y;
    }

    @Override
    public int getCount() {
    	// A null filepath still yields one cell so the filename placeholder has a slot.
    	if(filepath != null) {
    		return filepath.length;
    	} else {
    		return 1;
    	}
    	
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    		LinearLayout ll_content = new LinearLayout(activity);
    		ll_content.setOrientation(LinearLayout.VERTICAL);
    		
    		TextView tv_page = new TextView(activity);
    		
            ImageView imageView = new ImageView(activity);
            TextView tv_doc = new TextView(activity);
            
            if(filepath != null) {
            	// Pages count down: with 5 files, position 0 shows "5/5" and position 4 shows
            	// "1/5".
            	tv_page.setText((getCount()-position)+"/"+getCount());
                tv_page.setGravity(Gravity.CENTER);
                tv_page.setTextSize(15);
              
                tv_page.setTextColor(activity.getResources().getColor(R.color.C1));
                
            	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 10);
                tv_page.setLayoutParams(params);
            }
            
            if(filepath != null) {
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            // A sample size of 2 decodes half the width and height, a quarter of the pixels.
	            options.inSampleSize = 2;
	            // sub sampling the image - down sampling the image
	
	            Bitmap bitmap = BitmapFactory.decodeFile(filepath[position], options);
	            
	            // In landscape the box is half the screen each way, e.g. 1920x1080 gives 960x540.
	            // Otherwise it is three quarters of this image's stored size, e.g. 800x600 gives
	            // 600x450. The multiply comes before the integer divide.
	            if(yheight < xwidth) {
	            	imageView.setLayoutParams(new Gallery.LayoutParams(xwidth*2/4 , yheight*2/4));
	            } else {
	            	imageView.setLayoutParams(new Gallery.LayoutParams(width[position]*3/4 , height[position]*3/4));
	            }

	            imageView.setImageBitmap(bitmap);
            }
            
            // filename needs at least getCount entries; with no filepath only filename[0] is read.
            tv_doc.setText(filename[position]);
            tv_doc.setGravity(Gravity.CENTER);
            // The placeholder cell uses double-size text since it has no image or page label.
            if(filepath != null) {
            	tv_doc.setTextSize(15);
            } else {
            	tv_doc.setTextSize(30);
            }
            
            tv_doc.setTextColor(activity.getResources().getColor(R.color.C1));
            
            LinearLayout.LayoutParams params_doc = new LinearLayout.LayoutParams( 
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params_doc.setMargins(0, 5, 0, 0);
            tv_doc.setLayoutParams(params_doc);
            
            if(filepath != null) {
                ll_content.addView(tv_page);
            }
            
            ll_content.addView(imageView);
            ll_content.addView(tv_doc);
            // The cell fills the gallery slot and centers its children within it.
            ll_content.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
            ll_content.setGravity(Gravity.CENTER);
            
            return ll_content;

    }

}

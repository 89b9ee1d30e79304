package obroDex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The view that shows the drawn card (R.id.idImgViewNID); callers use it as an ImageView. */
public class TouchImageView extends ImageView {

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * Draws a five-tab bar and tracks which tab is selected. The fields selected and portrait pick the
 * bitmap held in sfondo, so set_portrait, click and set_selected each reload it from the matching
 * array and then ask for a redraw. onDraw stretches that bitmap over the view when the width is
 * below a limit for the orientation. Otherwise it paints a grey-to-black gradient with the labels
 * of testiMenu centred in five equal slots, the selected one in orange.
 */
package me.pushapp.fantagazzetta;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class Bottoniere extends View {

	Context _context;
	Bitmap sfondo;
	/**
	 * Index 0 to 4, shared by idSfondiLand, idSfondiPort and testiMenu; a value outside that range
	 * makes the array lookups throw.
	 */
	public int selected=0;
	public boolean portrait=true;
	int[] idSfondiLand= {R.drawable.tab0,R.drawable.tab1,R.drawable.tab2,R.drawable.tab3,R.drawable.tab4,};
	int[] idSfondiPort= {R.drawable.tabb0,R.drawable.tabb1,R.drawable.tabb2,R.drawable.tabb3,R.drawable.tabb4,};
	Paint paint;
	String[] testiMenu={"Home","Video","Probabili","Voti","Live"};
	public Bottoniere(Context context) {
		super(context);
		_context=context;
		init();

	}

	public Bottoniere(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context=context;
		init();
	}

	private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.RED);
		// Field initializers have already run here, so this always loads the portrait bitmap of
		// tab 0.
		sfondo = BitmapFactory.decodeResource(getResources(),portrait?idSfondiPort[selected]:idSfondiLand[selected]);
	}
	public void set_portrait(boolean portrait){
		this.portrait=portrait;
		sfondo = BitmapFactory.decodeResource(getResources(),portrait?idSfondiPort[selected]:idSfondiLand[selected]);
		// postInvalidate queues the redraw through the view's message loop rather than calling
		// onDraw directly.
		this.postInvalidate();
		
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w!=0 && h!=0)
		{
			do_resize(w,h);
		}
	}
	private void do_resize(int w, int h) {
		
		
		
	}

	protected void onDraw(Canvas canvas) {
		// Below this width the bitmap is drawn: 639 px in portrait, 1041 px in landscape.
		int limiteW=639;
		if (!portrait)
			limiteW=1041;
		paint.setStyle(Style.FILL);
		Rect rr=new Rect(0,0,this.getWidth(),this.getHeight());
		if (this.getWidth()<limiteW){
			canvas.drawBitmap(sfondo, null, rr, paint);
		}
		else
		{
			LinearGradient grado= new LinearGradient(0, 0, 0, getHeight(), new int[] { 0xff999999, 0xff000000 }, null, Shader.TileMode.CLAMP);
			paint.setShader(grado);
			canvas.drawRect(rr, paint);
			paint.setStyle(Style.FILL);
			paint.setTextSize(getPixelFromDIP(12));
			paint.setShader(null);
			paint.setTextAlign(Paint.Align.CENTER);
			int tot;
			for (int i=0;i<5;i++)
			{
				paint.setColor(selected==i?0xffff660a:0xffefefef);
				// Each label is centred in its fifth of the width, with the baseline at half the
				// height: with a width of 1000, tot is 200 and tab 2 is drawn at x 500.
				tot=getWidth()/5;
				int x=i*tot+tot/2;
				canvas.drawText(testiMenu[i], x, getHeight()/2, paint);
			}
				
		}
		
	}
	private float getPixelFromDIP(int dip)
	{
		
		Resources r = getResources();
		// Converts dp to pixels with the display density: 12 dp at a density of 2.0 gives 24 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
		return px;
	}
	public int click(MotionEvent event){
		float x=event.getX();
		for (int i=0;i<5;i++)
		{
			// The last slot whose left edge lies below x wins: width 500 and x 250 pass for i 0, 1
			// and 2 but not 3, giving 2. An x of 0 or less matches no slot and keeps the old
			// selection.
			if (x>getWidth()/5*i)
				selected=i;
		}
		sfondo = BitmapFactory.decodeResource(getResources(),portrait?idSfondiPort[selected]:idSfondiLand[selected]);
		Log.e("Bottoniere", "click a "+Integer.toString(selected));
		invalidate();
		return selected;
	}
	/**
	 * Like click, this reloads sfondo for the selected tab.
	 */
	public void set_selected(int tab){
		selected=tab;
		sfondo = BitmapFactory.decodeResource(getResources(),portrait?idSfondiPort[selected]:idSfondiLand[selected]);
		this.invalidate();
		
	}


}

package lorrilin.game.gamestate;

import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.rules.Item;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLText;

/**
 * Screen for an item info, containing the description of it.
 * Drawn on top of the InvMenu which is passed to its constructor.
 */
public class ItemInfo implements GameState {
	private InventoryMenu invMenu;
	private GLImage dialog;
	private GLString title;
	private GLText info;
	private GLImage curtain;
	
	/**
	 * Create a new ItemInfo for a given item, passing the InvMenu to return to.
	 * @param invMenu the Inventory Menu
	 * @param item the item to show info about
	 */
	public ItemInfo(InventoryMenu invMenu, Item item){
		dialog = new GLImage(R.drawable.dialog1,new float[]{0,0},new float[]{.80f,.5f});
		String t;
		if(item!=null)
			t = item.GetName();
		else
			t = "HELP";
		title = new GLString(R.drawable.basefont,t,new float[]{-0.035f*(t.length()),.38f},.07f);
		title.setColor(GLColor.RED.asFloatArray());
		if(item==null)
			t = new String("The two inventory tables show the item name, batch size and price, for each item. Once selected an item this button will show information about it.");
		else
			t = new String(item.GetDescription());
		info = new GLText(t,new float[]{0,-.1f},new float[]{.7f,.4f},.06f);
		this.invMenu = invMenu;
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		// plain colored image without a texture
		curtain = new GLImage(-142,new float[]{0,0},new float[]{asp, 1});
		curtain.setMaskColor(new GLColor(0,0,0,0.5f));
		final long curTime = System.nanoTime()/1000000;
		MainProgram.glSurfaceView.addTouchListener(new TouchListener() {
			
			@Override
			public void onTouchEvent(MotionEvent e) {
				if(e.getAction()==MotionEvent.ACTION_UP) {
					// ignore touches during the first second
					if(System.nanoTime()/1000000-curTime >=1000) {
						MainProgram.glSurfaceView.PopClearListeners();
						MainProgram.gameLoop.ChangeState(ItemInfo.this.invMenu);
					}
				}
			}
		}, this);
	}




	@Override
	public boolean CheckBounds(float gl_x, float gl_y) {
		return true;
	}




	@Override
	public void gameFrame() {
	}




	/**
	 * Draws the inventory menu with the info dialog on top of it
	 */
	@Override
	public void Draw(GL11 gl) {
		//Draw the main state and the transparent curtain ontop of it
		if(invMenu!=null)
			invMenu.Draw(gl);
		curtain.Draw(gl);
		dialog.Draw(gl);
		info.Draw(gl);		
		title.Draw(gl);
		
	}




	@Override
	public void onPause() {
	}




	@Override
	public void onResume() {
	}




	@Override
	public void onDestroy() {
	}




	/**
	 * Return to the menu
	 */
	@Override
	public void onBack() {
		MainProgram.glSurfaceView.PopClearListeners();
		MainProgram.gameLoop.ChangeState(invMenu);
		
	}


}

/*
 * Shows one page of a three-page swipeable tutorial. A full-screen background button carries a
 * touch handler, and a list of translucent boxes with captions is drawn over it. The constructors
 * set the page index and call Construct, which picks that page's background and captions. While
 * the user drags, Draw shifts the whole page sideways through the shared dragOffset. A long enough
 * swipe clears the listeners and slides to the neighbouring page, or to the main menu past either
 * end.
 */
package lorrilin.game.gamestate;

import android.view.MotionEvent;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;
import lorrilin.system.opengl.Drawable;
import lorrilin.system.opengl.GLButton;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLText;

public class TutorialMenu implements
		GameState {
	int img;
	/**
	 * Indexed by step, so step must be 0, 1 or 2; any other value throws in Construct when the
	 * background is looked up.
	 */
	final int[] backgrounds = {R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial3};

	private int step;

	private GLButton screen;
	/**
	 * Horizontal shift in GL units that Draw applies to the whole page; the touch handler writes
	 * it, and it returns to zero when a swipe falls short.
	 */
	private float dragOffset=0;
	
	/**
	 * Boxes and captions for the current page, drawn over the background in insertion order so
	 * each caption lands on top of its box.
	 */
	private Vector<Drawable> drawList;
	
	class Handler implements TouchListener
	{
		float asp=MainProgram.glSurfaceView.getAspectRatio();
		boolean flag;
		float last_x,move;

		@Override
		public void onTouchEvent(MotionEvent e) {
			if(e.getAction()==MotionEvent.ACTION_DOWN)
			{
				move=0;
				last_x=e.getX();
			}
			else if(e.getAction()==MotionEvent.ACTION_MOVE)
			{
				// Adding the per-event deltas makes move the net horizontal travel since the
				// press, and scaling by asp/width maps screen pixels onto GL width. Example: width
				// 1000 px, asp 1.6 and move 300 give an offset of 0.48.
				move+=e.getX()-last_x;
				last_x=e.getX();
				dragOffset=move*asp/MainProgram.glSurfaceView.getWidth();
			}
			else if(e.getAction()==MotionEvent.ACTION_UP)
			{
				// A swipe counts only past 20% of the screen width, 200 px on a 1000 px screen.
				// Listeners are cleared first so this handler gets no more touches during the
				// transition.
				if(Math.abs(move)>MainProgram.glSurfaceView.getWidth()*0.2)
				{
					MainProgram.glSurfaceView.ClearListeners();
					// A positive move is a drag to the right, which goes back to page step-1, or
					// to the main menu from page 0; this direction passes false to SlideTransition
					// and the forward one passes true.
					if(move>MainProgram.glSurfaceView.getWidth()*0.2)
					{
						if(step>0)
							MainProgram.gameLoop.ChangeState(new SlideTransition(TutorialMenu.this, new TutorialMenu(step-1),false));
						else
							MainProgram.gameLoop.ChangeState(new SlideTransition(TutorialMenu.this, new MainMenu(),false));
					}
					else
					{
						// A left drag advances; from the last page it leads to the main menu.
						if(step<backgrounds.length-1)
							MainProgram.gameLoop.ChangeState(new SlideTransition(TutorialMenu.this, new TutorialMenu(step+1),true));
						else
							MainProgram.gameLoop.ChangeState(new SlideTransition(TutorialMenu.this, new MainMenu(),true));
					}
				}
				else
				{
					// Too short to count as a swipe, so the page snaps back to its resting
					// position.
					move=0;
					dragOffset=move*asp/MainProgram.glSurfaceView.getWidth();
				}
			}
		}
	}
	
	
	
	
	public TutorialMenu()
	{
		step=0;
		Construct();
	}
	/**
	 * The parameter is the page index.
	 */
	public TutorialMenu(int step)
	{
		this.step=step;
		Construct();
	}
	/**
	 * Must run after step is set, since it rebuilds drawList and screen from scratch. Boxes use
	 * image id -1 with a half-transparent mask, and each GLText takes its box's position and size
	 * so the text sits inside it.
	 */
	public void Construct()
	{
		drawList=new Vector<Drawable>();
		
		
		float asp=MainProgram.glSurfaceView.getAspectRatio();

		img=backgrounds[step];
			if(step==0)
			{
				GLImage box=new GLImage(-1,new float[]{0,-0.8f},new float[]{1.2f,0.1f});
				box.setMaskColor(new GLColor(0,0,0,0.5f));
				drawList.add(box);
				GLString label=new GLString(R.drawable.basefont,"Slide to Continue >>",new float[]{-0.77f,-0.8f},0.08f);
				label.setColor(GLColor.ORANGE.asFloatArray());
				drawList.add(label);
				
				box=new GLImage(-1,new float[]{-0.35f,0.35f},new float[]{0.3f,0.13f});
				box.setMaskColor(new GLColor(0,0,0,0.5f));
				drawList.add(box);
				GLText text=new GLText("Play with friends on this device",box.getGLPos(),box.getGLDim(),0.05f);
				drawList.add(text);
				
				box=new GLImage(-1,new float[]{-0.3f,-0.13f},new float[]{0.41f,0.15f});
				box.setMaskColor(new GLColor(0,0,0,0.5f));
				drawList.add(box);
				text=new GLText("Play with friends on a Wi-Fi connection",box.getGLPos(),box.getGLDim(),0.05f);
				drawList.add(text);
				
				
			}
			else if(step==1)
			{
				GLImage box=new GLImage(-1,new float[]{-0.8f,0.95f},new float[]{0.4f,0.05f});
				box.setMaskColor(new GLColor(0,0,0,0.5f));
				drawList.add(box);
				GLString label=new GLString(R.drawable.basefont,"Current Player",new float[]{-1.1f,0.95f},0.05f);
				label.setColor(GLColor.PINK.asFloatArray());
				drawList.add(label);
				
				box=new GLImage(-1,new float[]{-0.95f,0.65f},new float[]{0.3f,0.07f});
				box.setMaskColor(new GLColor(0,0,0,0.5f));
				drawList.add(box);
				label=new GLString(R.drawable.basefont,"Fire Button",new float[]{-1.2f,0.65f},0.05f);
				label.setColor(GLColor.PINK.asFloatArray());
				drawList.add(label);
				
				box=new GLImage(-1,new float[]{1.0f,0.83f},new float[]{0.5f,0.05f});
				box.setMaskColor(new GLColor(0,0,0,0.5f));
				drawList.add(box);
				label=new GLString(R.drawable.basefont,"Weapon Arsenal",new float[]{0.6f,0.83f},0.06f);
				label.setColor(GLColor.PINK.asFloatArray());
				drawList.add(label);
				
				box=new GLImage(-1,new float[]{0.7f,0.4f},new float[]{0.75f,0.18f});
				box.setMaskColor(new GLColor(0,0,0,0.5f));
				drawList.add(box);
				GLText text=new GLText("Force of fire and angle of turret. Brackets contain the current turn's change. " +
						"Maximum power is also the tank health. Buy armor to protect it.",box.getGLPos(),box.getGLDim(),0.04f);
				text.setColor(GLColor.PINK);
				drawList.add(text);
				
				box=new GLImage(-1,new float[]{0.75f,0f},new float[]{0.45f,0.16f});
				box.setMaskColor(new GLColor(0,0,0,0.5f));
				drawList.add(box);
				text=new GLText("Slowly slide the handle up or down to change force",box.getGLPos(),box.getGLDim(),0.05f);
				text.setColor(GLColor.PINK);
				drawList.add(text);
				
				box=new GLImage(-1,new float[]{0.2f,-0.5f},new float[]{0.45f,0.16f});
				box.setMaskColor(new GLColor(0,0,0,0.5f));
				drawList.add(box);
				text=new GLText("Rotate the wheel to turn your tank's turret left or right",box.getGLPos(),box.getGLDim(),0.05f);
				text.setColor(GLColor.PINK);
				drawList.add(text);
				
				
			}
			else if(step==2)
			{
				GLImage box=new GLImage(-1,new float[]{-0.03f,0.67f},new float[]{0.6f,0.05f});
				box.setMaskColor(new GLColor(1,1,0,0.5f));
				drawList.add(box);
				GLString label=new GLString(R.drawable.basefont,"Player Name       Money",new float[]{-0.6f,0.67f},0.05f);
				label.setColor(GLColor.PINK.asFloatArray());
				drawList.add(label);
				
				box=new GLImage(-1,new float[]{1.2f,0.22f},new float[]{0.2f,0.12f});
				box.setMaskColor(new GLColor(1,1,0,0.5f));
				drawList.add(box);
				GLText text=new GLText("Press this button",box.getGLPos(),box.getGLDim(),0.05f);
				text.setColor(GLColor.PINK);
				drawList.add(text);
			}
		// Built last with a new Handler, so the whole background receives the drag touches.
		screen=new GLButton(img, new float[]{0,0},new float[]{asp,1},new Handler());
	}
	
	
	@Override
	public void gameFrame() {
	}

	@Override
	public void Draw(GL11 gl) {
		// Push and pop keep the drag translation from affecting anything drawn after this state.
		gl.glPushMatrix();
		gl.glTranslatef(dragOffset, 0, 0);
		gl.glScalef(1, 1, 1);
		screen.Draw(gl);
		for(Drawable d:drawList)
			d.Draw(gl);
		gl.glPopMatrix();
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public boolean CheckBounds(float x, float y) {
		return false;
	}

	@Override
	public void onDestroy() {
		
	}
	
	@Override
	public void onBack()
	{
		// Back skips any transition and returns straight to the main menu.
		MainProgram.glSurfaceView.ClearListeners();
		MainProgram.gameLoop.ChangeState(new MainMenu());
	}
	
}

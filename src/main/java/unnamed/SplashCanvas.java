package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.fensator.gorilla.Main;

/**
 * 启动动画
 */
public class SplashCanvas extends Canvas implements Runnable {

	// 静态变量
	private static SplashCanvas instance;

	private boolean stopped;

	private static int screenWidth;
	private static int screenHeight;

	// 变量
	// 初始动画的索引
	private static int progress = -1;
	private Image splashImage;

	// 表示进度的文字
	private String[] messages = new String[] { "Welcome ",
			"Loading ... ", "Loading success "
	};
	// 进度总步数
	private int stepCount;

	// 构造

	public static SplashCanvas getInstance() {
		if (instance == null) {
			// Construction failures are swallowed, so this can return null.
			try {
				instance = new SplashCanvas();
			} catch (Exception e) {
			}
		}
		return instance;
	}

	private SplashCanvas() {

		// 使用全屏模式
		setFullScreenMode(true);
		screenWidth = getWidth();

		// Two animation steps per message: 3 messages give 6 steps, and progress >> 1 picks the
		// message.
		stepCount = messages.length << 1;
		try {
			// 加载动画
			loadSplash();
			startAnimation();
			startLoading();
		} catch (Throwable err) {
		}
	}

	/**
	 * 实现动画
	 */
	private void startAnimation() {
		new Thread(this).start();
	}

	private void startLoading() {
		StartupTask startup = new StartupTask();
		new Thread(startup).start();
	}

	// 私有方法

	public void loadSplash() {
		if (splashImage == null) {
			try {
				splashImage = Image.createImage("/splash.png");
			} catch (Exception e) {
			}
		}
	}

	public void finishLoading() {
		AppState.buildClientInfo();
		AppState.initStorage();
		// The main screen appears only if the configuration loads. The watchdog starts either way,
		// at minimum priority.
		if (AppState.loadConfiguration()) {
			Main.getInstance().showMainScreen();
		}
		Thread watchdog = new Thread(MemoryWatchdog.getInstance());
		watchdog.setPriority(Thread.MIN_PRIORITY);
		watchdog.start();
	}

	public void clearScreen(Graphics g) {
		screenWidth = getWidth();
		screenHeight = getHeight();
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void drawProgressBar(Graphics g, int x, int y, int w, int h,
			int step, int maxstep) {
		int oldColor = g.getColor();
		Font oldFont = g.getFont();

		g.setColor(0xD2D2D2);
		g.drawRect(x, y, w, h);
		g.fillRect(x + 2, y + 2, w - 3, h - 3);
		// draw it
		g.setColor(0xB7EE);
		// Filled width is scaled by step/maxstep. For example, w 144 leaves 141 inside, and step 3
		// of 6 fills 70.
		g.fillRect(x + 2, y + 2, (w - 3) * step / maxstep, h - 3);

		g.setFont(oldFont);
		g.setColor(oldColor);
	}

	public void paint(Graphics g) {
		clearScreen(g);

		int splashWidth = 0;
		int splashHeight = 0;
		int splashX, splashY;

		if (splashImage != null) {
			splashWidth = splashImage.getWidth();
			splashHeight = splashImage.getHeight();
			// align to center
			splashX = (screenWidth - splashWidth) >> 1;
			// The image sits a third of the way into the space left after the image, the 8-pixel
			// bar and the text line.
			splashY = (screenHeight - splashHeight - 8 - MimeTypes.tinyFont
					.getHeight()) / 3;
			g.drawImage(splashImage, splashX, splashY, 0);
		} else {
			splashX = splashY = 0;
		}

		int progressX = screenWidth / 5;
		int progressY = splashY + splashHeight + 10;

		drawProgressBar(g, progressX, progressY, screenWidth * 3 / 5, 8,
				progress + 1, stepCount);

		// 绘制表示进度的文字
		g.setColor(0xB7EE);
		g.setFont(MimeTypes.tinyFont);

		// Clamps progress to 0..stepCount-1 before it indexes messages.
		if (progress >= stepCount)
			progress = stepCount - 1;
		if (progress < 0)
			progress = 0;
		// center text
		int x = (screenWidth - MimeTypes.tinyFont
				.stringWidth(messages[progress >> 1])) >> 1;
		g.drawString(messages[progress >> 1], x, progressY + 8 + 10, 0);
	}

	public void run() {
		while (!stopped) {
			synchronized (this) {
				progress++;
				// Progress halts on the last step, but repainting continues every 400 ms until
				// stop().
				if (progress >= stepCount - 1)
					progress = stepCount - 1;
			}
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(400);
			} catch (InterruptedException ie) {
			}
		}

		// 释放资源
		releaseResources();
	}

	public synchronized void stop() {
		stopped = true;
	}

	private void releaseResources() {
		splashImage = null;
		messages = null;
		// Clears the static instance, so a later getInstance builds a new canvas.
		instance = null;
	}

}

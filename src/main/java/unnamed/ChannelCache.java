package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Singleton cache of pages kept in ascending getWidth() order. Changes are queued as pending ops
 * and written out with AppState.writeChannels.
 */
public class ChannelCache {
	private Vector pages;
	private Vector pendingOps;
	private String homepagePath = "/config/homepage.dat";
	private String myGorillaPath = "/config/mygorilla.dat";
	private int count = 0;
	private static ChannelCache instance = new ChannelCache();

	public static ChannelCache getInstance() {
		return instance;
	}

	private ChannelCache() {
		count = 0;
		pages = new Vector();
	}

	/**
	 * Keeps ascending width order. A page whose width equals existing ones goes before them:
	 * adding 3 to [1,3,3] gives [1,new 3,3,3]. Null is ignored.
	 */
	public void addPage(CachedResource page) {
		if (page == null) {
			return;
		}
		if (pages.isEmpty()) {
			pages.addElement(page);
		} else {
			int length = pages.size();
			CachedResource current = (CachedResource) pages
					.elementAt(length - 1);
			if (page.getWidth() > current.getWidth()) {
				pages.addElement(page);
				return;
			}
			for (int i = length - 2; i >= 0; i--) {
				current = (CachedResource) pages.elementAt(i);
				if (page.getWidth() > current.getWidth()) {
					pages.insertElementAt(page, i + 1);
					return;
				}
			}
			pages.insertElementAt(page, 0);
		}
	}

	public void insertPage(CachedResource page, int pos) {
		if (page == null) {
			return;
		}
		// A negative or too-large position appends. This path does not keep the width ordering.
		if (pos >= pages.size() || pos <= -1) {
			pages.addElement(page);
		} else {
			pages.insertElementAt(page, pos);
		}
	}

	public CachedResource getPage(int index) {
		CachedResource page = null;
		if (index > -1 && index < getPageCount()) {
			Object o = pages.elementAt(index);
			if (o != null) {
				page = (CachedResource) o;
			}
		}
		return page;
	}

	public CachedResource findPage(int id) {
		// Negative ids return null. Otherwise the first page with a matching id is returned.
		if (id > -1) {
			CachedResource page;
			int count = getPageCount();
			for (int i = 0; i < count; i++) {
				page = (CachedResource) pages.elementAt(i);
				if (page.getId() == id) {
					return page;
				}
			}
		}
		return null;
	}

	public void removePage(CachedResource page) {
		if (page != null) {
			pages.removeElement(page);
		}
	}

	public int getPageCount() {
		// Also refreshes the count field.
		count = pages.size();
		return count;
	}

	/**
	 * With no stored channels, the two bundled pages are loaded and queued as adds. Otherwise
	 * stored pages are rebuilt and pages 1 and 2 are synced. Any exception is swallowed.
	 */
	public void loadPages() {
		try {
			Vector data = AppState.readChannels();
			clearPendingOps();
			if (data == null) {
				data = new Vector();
				CachedResource channelPage1 = readPage(homepagePath);
				CachedResource channelPage2 = readPage(myGorillaPath);
				System.gc();
				if (channelPage1 != null) {
					addPage(channelPage1);
					queuePendingOp((byte)2,channelPage1);
				}
				if (channelPage2 != null) {
					addPage(channelPage2);
					queuePendingOp((byte)2,channelPage2);
				}
			} else {
				// Data alternates an Integer position and a byte array, and i advances twice per
				// pass. With size 4, count is 3, so pairs (0,1) and (2,3) are read. A trailing
				// unpaired element is skipped.
				int count = data.size() - 1;
				int pos;
				byte bArr[];
				for (int i = 0; i < count; i++) {
					pos = ((Integer) data.elementAt(i)).intValue();
					bArr = (byte[]) data.elementAt(++i);
					if (bArr != null) {
						CachedResource page = new CachedResource();
						page.fromBytes(bArr);
						page.setIndex(pos);
						addPage(page);
					}
					bArr = null;
				}
				data.removeAllElements();
				// update homepage and gorilla pages
				CachedResource homePage = findPage(1);
				syncPage(homePage, homepagePath, 0);
				homePage = findPage(2);
				syncPage(homePage, myGorillaPath, 1);
			}
			flushPendingOps();
			if (data != null) {
				data.removeAllElements();
				data = null;
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	public void clearPendingOps() {
		if (pendingOps != null) {
			pendingOps.removeAllElements();
			// Dropping the vector makes the next queuePendingOp allocate a new one.
			pendingOps = null;
		}
	}

	public void queuePendingOp(byte op, CachedResource page) {
		if (page == null) {
			return;
		}
		if (pendingOps == null) {
			pendingOps = new Vector();
		}
		// Each op takes two elements: a one-byte array holding the op code, then the page.
		byte[] a = new byte[1];
		a[0] = op;
		pendingOps.addElement(a);
		pendingOps.addElement(page);
	}

	public void flushPendingOps() {
		// Writes only when something is queued, then clears the queue.
		if (pendingOps != null && !pendingOps.isEmpty()) {
			AppState.writeChannels(pendingOps);
			clearPendingOps();
		}
	}

	public CachedResource readPage(String fileName) {
		InputStream is = null;
		DataInputStream in = null;
		CachedResource data = null;
		try {
			is = Runtime.getRuntime().getClass().getResourceAsStream(fileName);
			in = new DataInputStream(is);
			data = new CachedResource();
			data.readFields(in);
		} catch (Exception e) {
			// A failure gives null, so callers skip that page.
			data = null;
		} finally {
			IoUtil.close(in);
			IoUtil.close(is);
		}

		return data;
	}

	/**
	 * Applies the page updates read from the stream
	 * 
	 * @param in
	 *            DataInputStream containing the page updates
	 * @return 2 if the stream is null, 3 if it held no entries, else 1
	 * @throws IOException
	 */
	public int readPages(DataInputStream in) throws IOException {
		if (in == null) {
			return 2;
		}
		byte opCode = -1;
		CachedResource page = null;
		HomePage hp = BrowserController.getInstance().getBookmarks();
		try {
			clearPendingOps();
			CachedResource update = null;
			// Stream format: a count byte, then per entry a type byte followed by the resource
			// fields.
			int count = in.read();
			for (int i = 0; i < count; i++) {
				opCode = -1;
				page = null;
				update = new CachedResource();
				int node_type = in.read();
				update.readFields(in);

				// An unknown type leaves opCode -1 and page null, so the queue and apply calls do
				// nothing for it.
				switch (node_type) {
				case 0: // update
					page = findPage(update.getId());
					if (page != null) {
						page.copyFrom(update);
					}
					opCode = 0;
					break;
				case 1: // delete
					page = findPage(update.getId());
					opCode = 1;
					removePage(page);
					break;
				case 2: // add
					opCode = 2;
					page = update;
					addPage(page);
					break;
				}
				queuePendingOp(opCode, page);
				applyPendingOp(opCode, page, hp);
				update = null;
			}
			if(count == 0){
				return 3;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Ops queued before a failure are still written.
			flushPendingOps();
			System.gc();
		}
		return 1;		
	}

	/**
	 * A missing page is replaced by the bundled default at pos and queued as an add. An existing
	 * page is replaced only when versionChanged is false and compareVersions returns 1. The
	 * replacement keeps the old index and is queued as an update.
	 */
	private void syncPage(CachedResource refPage, String defPath, int pos) {
		CachedResource defPage = null;
		boolean update = !AppState.versionChanged;
		if (refPage == null) {
			defPage = readPage(defPath);
			if (defPage != null) {
				insertPage(defPage, pos);
				queuePendingOp((byte)2,defPage);
			}
		} else if (update) {
			defPage = readPage(defPath);
			if (defPage != null) {
				int result = AppState.compareVersions(defPage.getUrl(),
						refPage.getUrl());
				if (result == 1) {
					defPage.setIndex(refPage.getIndex());
					queuePendingOp((byte)0,defPage);
					removePage(refPage);
					insertPage(defPage, pos);
				}
			}
		}
	}

	/**
	 * Mirrors an op on the home tabs: 0 refreshes the image and label, 1 removes the tab, 2
	 * inserts one at the page's place in the cache order.
	 */
	private void applyPendingOp(byte opCode, CachedResource page, HomePage hp){
		if(page == null || hp == null){
			return;
		}
		ImageItem item;
		switch(opCode){
		case (byte)0:
			item = hp.findTab(page.getId());
			if(item != null){
				Image im = page.getImage();
				if(im != null){
					item.setImage(im);
				}
				String n = page.getAltText();
				if(n != null && n.length() > 0){
					item.label = n;
				}
				PageCache.evict(Config.appsPrefix + item.position);
				updateAppLink(item.position,hp, 1);
			}
			break;
		case (byte)1:
			item = hp.findTab(page.getId());
			if(item != null){
				hp.remove(item);
				PageCache.evict(Config.appsPrefix + item.position);
				updateAppLink(item.position, hp, 0);
			}
			break;
		case (byte)2:
			item = new ImageItem();
			item.setImage(page.getImage());
			item.label = page.getAltText();
			item.position = page.getId();
			item.marked = true;
			hp.insert(item, pages.indexOf(page));
			break;
		}
	}

	/**
	 * Acts only when the current pane title is "#apps:N" ("#main" counts as "#apps:1") and N
	 * equals position. substring(6) skips the 6 characters of "#apps:".
	 */
	private void updateAppLink(int position, HomePage hp, int action){
		BrowserController controller = BrowserController.getInstance();
		if(controller.isActive()){
			FocusNavigator tabBar = controller.getTabs();
			WebPage pane = tabBar.getPane(tabBar.getCurrentIndex());
			String url = pane.getTitle();
			if(url != null && url.length() > 0 && url.charAt(0) == '#'){
				if("#main".equals(url))
					url = "#apps:1";
				int dest = 0;
				try{
					dest = Integer.parseInt(url.substring(6));
				}
				catch(Exception ex){
					return;
				}
				if(dest == position){
					switch(action){
					case 0:
						// After a removal, the pane loads the previous entry, or entry 2 when the
						// first one was removed.
						if(position > 1){
							hp.loadEntry(pane, (position - 1));
						}
						if(position == 1){
							hp.loadEntry(pane, (2));
						}
						break;
					case 1:
						hp.loadEntry(pane, position);
						break;
					}
				}
				url = null;
			}
		}
	}
}

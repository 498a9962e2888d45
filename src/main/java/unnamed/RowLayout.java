/*
 * Lays out a container's visible children in a vertical stack and registers itself with BaseRecord
 * to get a type id. createView adds up the child heights and takes the widest child, then adds
 * alpha and beta across, gamma and delta down, and a gap of zeta between children. applyTo gives
 * fixed children their height and splits the leftover height among children whose margin high is
 * 2, then sets widths and horizontal alignment from highFlags.
 */
package unnamed;

public class RowLayout extends BaseRecord {
    /**
     * Registers the class once when it is loaded; getTypeId returns the id assigned.
     */
    public static final int classId =
	registerClass(new RowLayout().getClass());

    public int getTypeId() {
	return classId;
    }

    public IntPoint createView(ComponentContainer p) {
        int maxw = 0;
        int maxh = 0;
        
        for (int i = 0; i < p.childCount; i++) {
            IntPoint d = p.children[i].computeSize();
            
            maxh += d.row;
            if (d.column > maxw) {
                maxw = d.column;
            }
        }
        // e.g. three children 20, 30 and 10 high with gamma 2, delta 2 and zeta 4 give 60 + 4 + 8
        // = 72.
        maxh += gamma + delta + zeta * (p.childCount - 1);
        maxw += alpha + beta;

        return new IntPoint(maxw, maxh);
    }
    
    public void applyTo(ComponentContainer p) {
        int numStretchyY = 0;
        int myWidth = p.getWidth();
        int myHeight = p.getHeight();
        // Inner width after alpha and beta, used for widths in the second loop.
        int canStretchYm = myWidth - (alpha + beta);
        // This is the inner height left after margins and gaps. Children whose margin high is 2 share
        // whatever the fixed children leave of it.
        int canStretchY = myHeight - (gamma + delta) - zeta * (p.childCount - 1);
        int pctStretchY = canStretchY;
        int pixStretchY = 0;
        int stretchRemainderY = 0;

        for (int i = 0; i < p.childCount; i++) {
            Component c = p.children[i];

            if (!c.isVisible()) {
              continue;
            }
            int hp = c.getHeight();
            // A margin high of 1 takes the height from getSize, and a negative height falls back
            // to computeSize.
            if (c.ensureMargin().high == 1) {
                hp = c.getSize().row;
            }
            if (hp < 0) {
                hp = c.computeSize().row;
            }
            
            // Stretchy children take their preferred height only from pctStretchY; canStretchY
            // keeps that space for sharing.
            if (c.ensureMargin().high == 2) {
                ++numStretchyY;
              pctStretchY -= c.computeSize().row;
            } else {
                c.setHeight(hp);
                canStretchY -= hp;
                pctStretchY -= hp;
                // Once fixed children use up the space, counting stops: later fixed children keep
                // their old height, and stretch is off, so stretchy children fall back to
                // computeSize.
                if (pctStretchY < 0) {
                    break;
                }
            }
        }

        if (pctStretchY > 0 && numStretchyY > 0) {
            // e.g. 100 pixels over 3 stretchy children gives 33 each, and the last one gets the
            // remainder 1 for 34.
            pixStretchY = canStretchY / numStretchyY;
            stretchRemainderY = canStretchY % numStretchyY;
        }

        int offsetX, offsetY, w, h;
        offsetX = alpha;
        offsetY = gamma;

        for (int i = 0; i < p.childCount; i++) {
            Component c = p.children[i];

            if (!c.isVisible()) {
              continue;
            }
            
            w = c.getWidth();
            if (c.ensureMargin().low == 1) {
                w = c.getSize().column;
            }
            if (w < 0) {
                w = c.computeSize().column;
            }

            // Children at least as wide as the inner width, or with margin low of 2, fill it.
            // Narrower ones are aligned by highFlags.
            if (w >= canStretchYm || c.ensureMargin().low == 2) {
                w = canStretchYm;
            }

            if (w < canStretchYm) {
                // highFlags values other than 0, 1 and 2 leave offsetX where the previous child
                // put it.
                switch(highFlags) {
                case 0:
                    offsetX = alpha + (canStretchYm - w)
                        / 2;
                    break; // center
                case 1:
                    offsetX = alpha;
                    break; // left
                case 2:
                    offsetX = alpha + (canStretchYm - w);
                    break; // right
                }
            }

            h = c.getHeight();

            if (c.ensureMargin().high == 2) {
                --numStretchyY;
                h = pixStretchY;
                if (numStretchyY == 0) {
                    h += stretchRemainderY;
                }

                if (h <= 0) {
                    h = c.computeSize().row;
                }
            }

            // Each child is placed below the previous one plus zeta; hidden children take no
            // space.
            c.setBounds(offsetX, offsetY, w, h);

            offsetY += h + zeta;
        }
    }
}

/*
 * Displays a vertical list of Panel items inside a fixed rectangle, keeps one item focused, and
 * scrolls by re-anchoring the view rather than by pixel offsets. Navigation (focusNext,
 * focusPrevious, handlePointer, scrollToEnd) changes only focusIndex, firstVisible and
 * scrollDirection. The next draw call lays the items out from that anchor and records which items
 * ended up fully visible (lastVisible, prevBoundary), which one was clipped (partialIndex) and
 * whether anything is hidden. Navigation reads those values back on the next key, so draw must run
 * between navigation calls for them to be current. saveState and setItems carry these anchoring
 * fields across item reloads.
 */
package tallevik.ui;

import javax.microedition.lcdui.Graphics;

import tallevik.interfaces.IntListener;
import tallevik.interfaces.Panel;
import tallevik.interfaces.ScreenView;

/**
 * Shows Panel items in a fixed rectangle, laid out either downward from firstVisible at the top
 * edge (scrollDirection 0) or upward from firstVisible at the bottom edge (scrollDirection 1).
 */
public class ScrollableList implements ScreenView {
    /**
     * Backing array; only the first itemCount entries are used, so it may be longer than the list
     * (see setItems).
     */
    private Panel[] items = null;
    /**
     * Set by update and animate, cleared by draw; isVisible reports this flag.
     */
    private boolean repaintNeeded = true; // whether a repaint is needed
    private int itemCount = 0; // number of items now in the view (see setItems)
    /**
     * Index of the focused item; navigation keeps it within 0 to itemCount - 1.
     */
    private int focusIndex = 0;
    /**
     * Anchor item for layout: drawn flush with the top edge when scrollDirection is 0, and flush
     * with the bottom edge when it is 1.
     */
    private int firstVisible = 0;
    /**
     * Written by draw: firstVisible when laying out downward, or the topmost fully drawn item when
     * laying out upward; focusPrevious scrolls once focus reaches it.
     */
    private int prevBoundary = 0;
    /**
     * Written by draw: the last fully drawn item when laying out downward, or simply firstVisible
     * when laying out upward; focusNext scrolls once focus reaches it.
     */
    private int lastVisible = 0;
    /**
     * Item cut off by the far edge in the last draw; when everything fits downward it equals
     * lastVisible, and -1 means it has not been computed yet.
     */
    private int partialIndex = -1;
    /**
     * Pixels filled by fully drawn items in a downward layout; focusNext uses it to decide whether
     * the next item still fits.
     */
    private int usedHeight = 0;
    /**
     * 0 lays items out top-down from firstVisible, and 1 lays them out bottom-up from
     * firstVisible.
     */
    private int scrollDirection = 0;
    private int left = 0;
    private int top = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Supplies sprites, sprite sizes, screenWidth and hasPointer.
     */
    private ImageTextRenderer skin;
    /**
     * Receives integer codes: 53 from focusPrevious at the top, plus whatever the items send
     * through handleKey.
     */
    private IntListener listener;
    /**
     * Only an active list highlights its focus and shows the scrollbar.
     */
    private boolean active = false;
    /**
     * Set by handleKey when an item reports result 2; draw clears it at the end of the frame, and
     * only while it is set can draw reset the layout to the top.
     */
    private boolean needsRelayout = false;
    /**
     * Recomputed by each draw; false when any item lies above or below the window.
     */
    private boolean allItemsVisible = true;
    /**
     * When 1, the highlight is suppressed and focus jumps straight to lastVisible or prevBoundary,
     * so each step pages.
     */
    private int singleStep = 0;
    /**
     * Name of a sprite painted in the bottom-right corner under the items; null draws none.
     */
    private String title = "bg";

    /**
     * navigationStep becomes singleStep; the other constructor leaves it at 0.
     */
    public ScrollableList(int left, int top, int width, int height, ImageTextRenderer skin, IntListener listener, int navigationStep, String title) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.skin = skin;
        this.listener = listener;
        singleStep = navigationStep;
        this.title = title;
    }

    public ScrollableList(int left, int top, int width, int height, ImageTextRenderer skin, IntListener listener, String title) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.skin = skin;
        this.listener = listener;
        this.title = title;
    }

    /**
     * Only moves the rectangle; nothing is laid out or repainted again until update and draw run.
     */
    public void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }

    /**
     * Draws one item clipped to both the list rectangle and the item's own row, so an item at the
     * edge is cut off instead of spilling outside; the caller's clip is restored afterwards.
     */
    private void drawItem(Graphics g, int itemTop, int itemIndex, boolean selected) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();

        boolean drawSelection = selected;

        // No highlight when the list is inactive or in paging mode.
        if (!active || singleStep == 1) {
            drawSelection = false;
        }

        // setClip comes first so that the row clip intersects the list area rather than whatever
        // clip the caller had.
        g.setClip(left, top, width, height);

        g.clipRect(left, itemTop, width, items[itemIndex].getHeight());

        items[itemIndex].drawItem(g, itemTop, itemIndex, drawSelection);

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Lays out and paints the items from the anchor, and records lastVisible, prevBoundary,
     * partialIndex, usedHeight and allItemsVisible for navigation to use. Any exception is caught
     * and dropped, so the frame simply ends where it failed.
     */
    public void draw(Graphics g) {
        try {

            int currentY = top;

            boolean needsRePaint = false;

            boolean needsSelection = false;

            // set when scrolling up reaches the first item with space left over
            boolean reload = false;

            // Assume everything fits until a layout step finds a hidden or clipped item.
            allItemsVisible = true;

            if (repaintNeeded) {
                g.setColor(0xffffff);
                g.fillRect(left, top, width, height);

                repaintNeeded = false;
            }

            // The title sprite is drawn over a freshly cleared area on every call, not just when
            // repaintNeeded is set. It is placed at the bottom-right corner: a 40x20 sprite in a
            // 200x100 area lands at (left+160, top+80). It falls back to the left or top edge when
            // it is as wide or as tall as the area, or larger.
            if (title != null) {

                int xcoord = left;
                int ycoord = top;

                g.setColor(0xffffff);
                g.fillRect(left, top, width, height);

                if (height - skin.getSpriteHeight(title) > 0) {
                    ycoord += height - skin.getSpriteHeight(title);
                }

                if (width - skin.getSpriteWidth(title) > 0) {
                    xcoord += width - skin.getSpriteWidth(title);
                }

                skin.drawSprite(g, title, xcoord, ycoord);

            }

            // Downward layout. With height 100 and three items of 40, items 0 and 1 fill 0..80,
            // and item 2 would end at 120, so it is drawn clipped, giving lastVisible 1,
            // partialIndex 2 and usedHeight 80.
            if (scrollDirection == 0) {

                int drawY = top;

                int itemIndex = firstVisible;

                prevBoundary = itemIndex;

                // Items above the anchor are hidden.
                if (itemIndex > 0) {
                    allItemsVisible = false;
                }

                while (itemIndex < itemCount) {

                    if ((drawY + items[itemIndex].getHeight()) <= top + height) {
                        needsSelection = (focusIndex == itemIndex);
                        drawItem(g, drawY, itemIndex, needsSelection);
                        drawY += items[itemIndex].getHeight();
                        lastVisible = itemIndex;
                        // While items fit, partialIndex trails lastVisible, so if the list ends
                        // without clipping the two are equal; drawScrollbar and handlePointer test
                        // that equality.
                        partialIndex = itemIndex;
                    } else {
                        allItemsVisible = false;
                        // Only the first overflowing item is drawn, clipped at the bottom edge.
                        if (!needsRePaint) {
                            partialIndex = itemIndex;
                            needsSelection = (focusIndex == itemIndex);
                            drawItem(g, drawY, itemIndex, needsSelection);
                            needsRePaint = true;
                        }
                        break;
                    }

                    itemIndex++;
                }

                usedHeight = drawY - top;
            } else {

                // Upward layout from the bottom edge. With height 100, items of 40 and
                // firstVisible 2, item 2 fills 60..100 and item 1 fills 20..60. Item 0 would start
                // at -20, so it is drawn clipped and becomes partialIndex, and prevBoundary ends
                // at 1.
                int drawY = top + height;

                int itemIndex = firstVisible;

                lastVisible = itemIndex;

                while (itemIndex >= 0) {
                    // An item whose top would reach or pass the top edge counts as clipped, even
                    // one that ends exactly on it.
                    if ((drawY - items[itemIndex].getHeight()) <= top) {

                        allItemsVisible = false;
                        if (!needsRePaint) {
                            partialIndex = itemIndex;
                            needsSelection = (focusIndex == itemIndex);
                            drawItem(g, drawY - items[itemIndex].getHeight(), itemIndex, needsSelection);
                            needsRePaint = true;
                        }
                        break;
                    } else if ((itemIndex == 0) && (drawY > top)) {
                        reload = true;
                        break;
                    } else {
                        needsSelection = (focusIndex == itemIndex);
                        drawItem(g, drawY - items[itemIndex].getHeight(), itemIndex, needsSelection);
                        drawY -= items[itemIndex].getHeight();
                        prevBoundary = itemIndex;
                    }

                    itemIndex--;
                }

            }

            // The reset to a top-down layout from item 0 happens only after an item changed size
            // through handleKey; otherwise reload has no effect.
            if (needsRelayout) {

                if (reload) {
                    // update lays out every item again so the heights used below are current.
                    update();
                    g.setColor(0xffffff);
                    g.fillRect(left, top, width, height);

                    scrollDirection = 0;

                    firstVisible = 0;

                    int drawY = top;

                    int itemIndex = firstVisible;

                    prevBoundary = itemIndex;

                    while (itemIndex < itemCount) {

                        if ((drawY + items[itemIndex].getHeight()) <= top + height) {
                            needsSelection = (focusIndex == itemIndex);
                            drawItem(g, drawY, itemIndex, needsSelection);
                            drawY += items[itemIndex].getHeight();
                            lastVisible = itemIndex;
                        } else {
                            allItemsVisible = false;
                            if (!needsRePaint) {
                                partialIndex = itemIndex;
                                needsSelection = (focusIndex == itemIndex);
                                drawItem(g, drawY, itemIndex, needsSelection);
                                needsRePaint = true;
                            }
                            break;
                        }

                        itemIndex++;
                    }

                    usedHeight = drawY - top;

                }

                needsRelayout = false;

            }

            // The scrollbar is drawn last so it sits over the right edge of the items.
            if (!allItemsVisible && active) {
                drawScrollbar(g);
            }

            repaintNeeded = false;

        } catch (Exception e) {
        }
    }

    /**
     * Draws a 3-pixel track on the right edge with white caps whose heights stand for the item
     * height above and below the window.
     */
    private void drawScrollbar(Graphics g) {


        int offsetFromTop = 0;
        int offsetFromBottom = 0;
        int repeatedHeight = 0;


        if (scrollDirection == 0) {

            if (firstVisible > 0) {

                int i = firstVisible - 1;
                while (i >= 0) {
                    offsetFromTop += items[i].getHeight();
                    i--;
                }

                // When nothing was clipped at the bottom, the item just above the anchor is
                // counted a second time.
                if (partialIndex == lastVisible) {
                    repeatedHeight = items[firstVisible - 1].getHeight();
                    offsetFromTop += repeatedHeight;
                }

            }

            // Everything from the clipped item to the end counts as below the window.
            if (partialIndex != lastVisible) {
                int cc = partialIndex;
                while (cc < itemCount) {
                    offsetFromBottom += items[cc].getHeight();
                    cc++;
                }
            }

        } else if (scrollDirection == 1) {

            // In the upward layout, the items after the anchor are below the window.
            if (firstVisible < itemCount - 1) {
                int c = firstVisible + 1;
                while (c < itemCount) {
                    offsetFromBottom += items[c].getHeight();
                    c++;
                }
            }

            // Everything from the clipped item down to item 0 is above the window, the clipped
            // item included.
            int c = partialIndex;
            while (c >= 0) {
                offsetFromTop += items[c].getHeight();
                c--;
            }

        }

        // TOTAL
        int totalHeight = 0;
        // Sum of all item heights; a total of 0 would make the integer divisions below throw,
        // ending draw through its catch.
        int n = 0;
        while (n < itemCount) {
            totalHeight += items[n].getHeight();
            n++;
        }


        g.setColor(0x333333);

        // Dark track over the full list height, 3 pixels wide at the right edge.
        g.fillRect(left + width - 3, top, 3, height);

        // Divided by 100 because these are whole percentages: 98 / 100 gives 0, with nothing kept
        // after the point. This sizes each cap by the height of the list that is left.
        int topBarHeight = (((offsetFromTop * 100 / totalHeight) * (totalHeight - (offsetFromTop + offsetFromBottom))) / 100);
        // Example: with a total of 400, 120 above and 200 below, the top cap is 120*100/400 = 30
        // percent of the 80 pixels in view, giving 24, and the bottom cap is 50 percent of 80,
        // giving 40.
        int bottomBarHeight = (((offsetFromBottom * 100 / totalHeight) * (totalHeight - (offsetFromTop + offsetFromBottom))) / 100);

        // Draw the caps

        g.setColor(0xffffff);
        g.fillRect(left + width - 3, top, 3, topBarHeight);

        // The bottom cap grows upward from the bottom edge.
        g.fillRect(left + width - 3, top + height - bottomBarHeight, 3, bottomBarHeight);

    }

    /**
     * Returns the pending-repaint flag rather than whether the list is on screen.
     */
    public boolean isVisible() {
        return repaintNeeded;
    }

    /**
     * Marks the list for repaint and lays out every item again, so heights read afterwards are
     * current.
     */
    public void update() {
        repaintNeeded = true;
        for (int i = 0; i < itemCount; i++) {
            items[i].layout();
        }

    }

    /**
     * Builds a new array one element longer, placing item at pos (0 to itemCount) and shifting
     * later items down by one. focusIndex and the view anchors keep their values, so an insert
     * before them shifts what they point at.
     */
    public void insertItem(Panel item, int pos) {
        Panel[] tmpItems = new Panel[itemCount + 1];
        int j = 0, i = 0;
        while (i < itemCount + 1) {
            if (pos == i) {
                tmpItems[i] = item;
            } else {
                tmpItems[i] = items[j];
                j++;
            }
            i++;
        }
        items = tmpItems;
        itemCount++;
    }

    /**
     * Forgets the items by setting itemCount to 0 and returns every view field to the top-down
     * start; the array reference itself is kept.
     */
    public void clear() {
        itemCount = 0;
        focusIndex = 0;
        firstVisible = 0;
        prevBoundary = 0;
        lastVisible = 0;
        usedHeight = 0;
        partialIndex = -1;
        allItemsVisible = true;
        scrollDirection = 0;
    }

    /**
     * Focus moves to the first item whose isSelectable() returns true. If there is none, focus is
     * left unchanged.
     */
    public void focusFirstSelectable() {
        int i = 0;
        while (i < itemCount) {
            if (items[i].isSelectable()) {
                focusIndex = i;
                break;
            }
            i++;
        }
    }


    /**
     * Replaces the items; an itemCount of -1 means use the whole array. With sameListData the
     * current view is kept and only laid out again; otherwise every item gets onEnter and the view
     * starts over. A LayoutState from saveState restores the anchors and focus, and also prevents
     * both the reset to the top and the search for the first selectable item.
     */
    public synchronized void setItems(Panel[] items, int itemCount, boolean sameListData, LayoutState state) {


        this.items = items;

        if (itemCount == -1) {
            this.itemCount = this.items.length;
        } else {
            this.itemCount = itemCount;
        }

        // the kept focus index is no longer valid for the new items
        if (sameListData && focusIndex >= this.itemCount) {
            sameListData = false;
        }


        if (state != null) {
            System.out.println("Setting itesm with history status!! Focused Id: " + state.focusIndex);

            focusIndex = state.focusIndex;
            firstVisible = state.firstVisible;
            prevBoundary = state.prevBoundary;
            lastVisible = state.lastVisible;
            usedHeight = state.usedHeight;
            partialIndex = state.partialIndex;
            // allItemsVisible is not saved; the next draw works it out again.
            allItemsVisible = true;
            scrollDirection = state.scrollDirection;

        }

        if (!sameListData) {

            if (state == null) {
                focusIndex = 0;
                firstVisible = 0;
                prevBoundary = 0;
                lastVisible = 0;
                usedHeight = 0;
                partialIndex = -1;
                allItemsVisible = true;
                scrollDirection = 0;
            }

            // onEnter runs on every item only when the data is treated as new.
            int i = 0;
            while (i < this.itemCount) {
                this.items[i].onEnter();
                i++;
            }

            if (state == null) {
                i = 0;
                while (i < this.itemCount) {
                    if (this.items[i].isSelectable()) {
                        focusIndex = i;
                        break;
                    }
                    i++;
                }
            }

        } else {
            // Same data: the view state is kept and the item layouts are just refreshed.
            update();
        }

    }

    /**
     * Moves focus down one item, scrolling by re-anchoring when focus is on the last full item or
     * the clipped item. Trace with height 100, items of 40, a top-down view showing 0 and 1 (item
     * 2 clipped) and focus 1: focus equals lastVisible, so it becomes 2, and since usedHeight 80
     * plus 40 exceeds 100, the view flips to bottom-up anchored on item 2.
     */
    public void focusNext() {
        // A non-selectable next item at or above lastVisible is stepped onto here, so the move
        // below carries focus past it; only one such item is skipped.
        if (focusIndex < itemCount - 1 && !items[focusIndex + 1].isSelectable()) {
            if (focusIndex + 1 <= lastVisible) {
                focusIndex++;
            }
        }

        if (focusIndex != lastVisible && singleStep == 1) {
            focusIndex = lastVisible;
        }

        // Focus is on the clipped bottom item: re-anchor it at the bottom edge so it is shown
        // whole, without moving focus.
        if (partialIndex == focusIndex && scrollDirection == 0 && !allItemsVisible) {
            scrollDirection = 1;
            firstVisible = focusIndex;
            update();
        } else if (lastVisible == focusIndex && focusIndex < itemCount - 1) {
            // Whether the next item fits under the items already shown decides between anchoring
            // it at the bottom and scrolling the anchor down by one.
            int itemHeight = items[focusIndex + 1].getHeight();
            update();
            focusIndex++;
            if (scrollDirection == 0 && ((itemHeight + usedHeight) > height)) {
                scrollDirection = 1;
                firstVisible = focusIndex;
            } else if (focusIndex != itemCount) {
                firstVisible++;
            }
        } else if (focusIndex < itemCount - 1) {
            // Plain move inside the view: only the two items whose focus changed are laid out
            // again.
            items[focusIndex].layout();
            focusIndex++;
            items[focusIndex].layout();
        }

    }

    /**
     * Mirror of focusNext going upward; when focus is at item 0 and the device has no pointer, it
     * reports 53 to the listener instead.
     */
    protected void focusPrevious() {

        // Up to two non-selectable items above are stepped over in two rounds, but focus does not
        // step while it is at prevBoundary, the top of the view.
        if (focusIndex > 0 && !items[focusIndex - 1].isSelectable()) {
            if (focusIndex != prevBoundary) {
                focusIndex--;
            }
        }

        if (focusIndex > 0 && !items[focusIndex - 1].isSelectable()) {
            if (focusIndex != prevBoundary) {
                focusIndex--;
            }
        }


        // Paging mode jumps to the top of the view first.
        if (focusIndex != prevBoundary && singleStep == 1) {
            focusIndex = prevBoundary;
        }

        // Focus is on the clipped top item of a bottom-up view: re-anchor it at the top edge.
        if (partialIndex == focusIndex && scrollDirection == 1) {
            scrollDirection = 0;
            firstVisible = focusIndex;
            update();
        } else if (focusIndex == prevBoundary && focusIndex > 0) {
            focusIndex--;
            scrollDirection = 0;
            firstVisible = focusIndex;
            update();
        } else if (focusIndex > 0) {
            items[focusIndex].layout();
            focusIndex--;
            items[focusIndex].layout();
        } else if (!skin.hasPointer) { // focusIndex == 0
            listener.onSelected(53);
        }
    }


    /**
     * Offers the key to the focused item first. Item result 1 lays out that item again, 2 forces a
     * full relayout and lets the next draw reset to the top, and 3 returns true. Otherwise key 6
     * moves focus down, key 1 moves it up and key 8 returns true; every other path returns false.
     */
    public boolean handleKey(int keyCode) {
        int result = items[focusIndex].handleKey(keyCode, listener);
        if (result == 1) {
            items[focusIndex].layout();
            return false;
        } else if (result == 2) {
            // partialIndex is cleared because item heights have changed.
            partialIndex = -1;
            needsRelayout = true;
            update();
            return false;
        } else if (result == 3) {
            return true;
        } else if (keyCode == 6) {
            focusNext();
        } else if (keyCode == 1) {
            focusPrevious();
        } else if (keyCode == 8) {
            return true;
        }
        return false;
    }

    /**
     * Model of the focused item; items must have been set.
     */
    public Object getFocusedValue() {
        return items[focusIndex].getModel();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Resets the tab of a type-2 first item and refocuses the first selectable item; the scroll
     * position is left as it is, and item 0 must exist.
     */
    public void reset() {
        if (items[0].getType() == 2) {
            items[0].resetTab();
        }
        for (int i = 0; i < itemCount; i++) {
            if (items[i].isSelectable()) {
                focusIndex = i;
                break;
            }
        }
    }

    public Panel getFocusedItem() {
        return items[focusIndex];
    }

    public Panel getItem(int index) {
        return items[index];
    }

    /**
     * Advances every item's animation. Lays out the focused item again when it animates and the
     * list is active, and then flags a repaint. Returns whether that happened.
     */
    public boolean animate() {

        int x = 0;
        boolean needsPaint = false;
        while (x < itemCount) {

            if (items[x].animate()) {

                // Animation of unfocused items, or of an inactive list, does not cause a repaint.
                if (x == focusIndex && active) {
                    items[x].layout();
                    needsPaint = true;
                }

            }
            x++;
        }

        if (needsPaint) {
            repaintNeeded = true;
        }

        return needsPaint;
    }


    public Object getValue(int index) {
        return items[index].getModel();
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Ignores taps above or below the list. Otherwise it focuses the tapped item, re-anchoring
     * when that item is the clipped one, passes the tap to the item, and treats a second tap the
     * item does not consume as key 8.
     */
    public void handlePointer(int x, int y) {
        if (y > top + height) {
            return;
        }

        if (y < top) {
            return;
        }

        int prevFocusIndex = focusIndex;

        // When items are hidden, a tap in the 5-pixel strip at the screen's right edge, or any tap
        // in paging mode, pages instead: the lower half moves focus down and the upper half moves
        // it up.
        if (!allItemsVisible && (x >= (skin.screenWidth - 5) || (singleStep == 1))) {
            if (y > top + height / 2) {
                this.focusNext();
            } else {
                this.focusPrevious();
            }
            return;
        }

        // scrolling down
        if (scrollDirection == 0) {

            // itemTop holds the running Y of item boundaries.
            int itemTop = top;

            int focusedIndex = firstVisible;

            int nextLevel;

            while (focusedIndex < itemCount) { // up to the last item

                // Walks down from the anchor, adding heights until the tap lies above an item's
                // lower boundary. For example, with top 0 and items of 40 from firstVisible 0, y
                // 55 is past 40 but under 80, so item 1 is hit.
                nextLevel = itemTop + items[focusedIndex].getHeight();

                if (y < nextLevel) {

                    // already selected
                    if (focusIndex == focusedIndex) {
                        break;
                    }

                    // partialIndex differs from lastVisible only when an item was clipped; such an
                    // item is re-anchored at the bottom so it shows whole.
                    if (focusedIndex == partialIndex && partialIndex != lastVisible) {

                        focusIndex = focusedIndex;
                        scrollDirection = 1;
                        firstVisible = focusIndex;
                        break;

                    } else {
                        focusIndex = focusedIndex;
                    }

                    break;
                }

                itemTop = nextLevel;

                focusedIndex++;
            }

        }
        // scrolling up
        else if (scrollDirection == 1) {
            int focusedIndex = firstVisible;
            int itemsHeight = top + height;

            int prevHeight;

            while (focusedIndex >= 0) {

                // Bottom-up walk: an item is hit when the tap lies below its top, which is
                // computed from the bottom edge.
                prevHeight = itemsHeight - items[focusedIndex].getHeight();

                if (y > prevHeight) {

                    if (focusIndex == focusedIndex) {
                        break;
                    }

                    // The clipped top item is re-anchored at the top edge.
                    if (focusedIndex == partialIndex) {
                        focusIndex = focusedIndex;
                        scrollDirection = 0;
                        firstVisible = focusIndex;
                        break;
                    } else {
                        focusIndex = focusedIndex;
                    }

                    break;
                }

                itemsHeight = prevHeight;

                focusedIndex--;
            }

        }

        // The list is laid out and repainted whether or not focus moved.
        update();

        // A tap that misses every item leaves focus unchanged, so it is handled as a repeat tap on
        // the focused item.
        boolean alreadyFocused = false;
        if (prevFocusIndex == focusIndex) {
            alreadyFocused = true;
        }

        // A second tap that the item does not handle itself acts like key 8.
        if (!items[focusIndex].handlePointer(alreadyFocused, x, y, top) && alreadyFocused) {
            handleKey(8);
        }

    }

    /**
     * Only when something is hidden: anchor the last item at the bottom and focus it.
     */
    public void scrollToEnd() {
        if (!allItemsVisible) {
            scrollDirection = 1;
            firstVisible = itemCount - 1;
            focusIndex = itemCount - 1;
            update();
        }
    }


    /**
     * Snapshot of focus and anchors for setItems to restore later; allItemsVisible is left out
     * because draw recomputes it.
     */
    public LayoutState saveState() {

        LayoutState state = new LayoutState();

        state.focusIndex = focusIndex;
        state.firstVisible = firstVisible;
        state.prevBoundary = prevBoundary;
        state.partialIndex = partialIndex;
        state.lastVisible = lastVisible;
        state.scrollDirection = scrollDirection;
        state.usedHeight = usedHeight;

        return state;
    }


}

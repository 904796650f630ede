/*
 * Draws a two-tab header, with a menu tab and a team tab whose label comes from the renderer's
 * title, and turns key presses and taps into listener codes. activeTab records which tab is
 * selected: keys 2 and 5 switch it and report 56 or 57, key 8 reports the current tab again, and
 * key 6 reports 54. setTabData sets the selected tab from outside. draw repaints the whole bar
 * from activeTab and the focused flag, with positions read from named skin values.
 */
package tallevik.ui;

import javax.microedition.lcdui.Graphics;

import tallevik.interfaces.IntListener;
import tallevik.interfaces.ScreenView;

public class TabBar implements ScreenView {

    private int left = 0;
    private int top = 0;
    private int width = 0;
    private int height = 0;
    private ImageTextRenderer skin;
    private IntListener listener;

    /**
     * 1 when the menu tab is selected, 0 for the team tab.
     */
    private int activeTab = 0;
    private boolean repaintNeeded = true;
    /**
     * Set through setActive; when true, draw outlines the selected tab.
     */
    boolean focused;

    String teamId = "";
    String teamName = "";
    String teamKey = null;

    int flikBgWidth;
    int flikRightWidth;
    int teamLogoWidth = 0;
    int midX = 0;

    public TabBar(int left, int top, int width, int height, ImageTextRenderer skin, IntListener listener) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.skin = skin;
        midX = this.width / 2;

        flikBgWidth = this.skin.getSpriteWidth("flik_bg");
        flikRightWidth = this.skin.getSpriteWidth("flik_right");

        this.listener = listener;
    }

    /**
     * teamId and teamKey are replaced only by non-null values, while teamName always is; a new
     * teamKey also refreshes teamLogoWidth from that sprite. type becomes activeTab without
     * notifying the listener.
     */
    public void setTabData(String teamId, String teamName, String teamKey, int type) {

        if (teamId != null) {
            this.teamId = teamId;
        }

        this.teamName = teamName;

        if (teamKey != null) {
            this.teamKey = teamKey;
            if (this.teamKey != null) {
                teamLogoWidth = skin.getSpriteWidth(teamKey);
            } else {
                teamLogoWidth = 0;
            }
        }

        activeTab = type;
    }

    /**
     * Clears the bar, tiles the background, places the focus sprite behind the selected tab's box,
     * and draws both labels, the selected one with style argument 1 and the other with 3.
     */
    public void draw(Graphics g) {

        int tabBgWidth = skin.getSpriteWidth("tabbg");
        // Enough copies to cover the screen: a 50-pixel sprite on a 240-pixel screen gives 240/50
        // + 1 = 5 copies, covering 250 pixels.
        int tabBgRepeat = skin.screenWidth / tabBgWidth + 1;


        g.setColor(0xffffff);

        // Clears from the screen origin rather than from left and top.
        g.fillRect(0, 0, width, height);

        int j = 0;
        while (j < tabBgRepeat) {
            skin.drawSprite(g, "tabbg", tabBgWidth * j, 0);
            j++;
        }

        if (activeTab == 1) { // menu selected

            skin.drawSprite(g, "focus", skin.getIntValue("menu_box_right_x"), 4);
            skin.drawAlignedText(g, "Menu", skin.getIntValue("menu_title_x"), 9, 1, 1, null, 0);

        } else { // team selected

            skin.drawSprite(g, "focus", skin.getIntValue("menu_box_left_x"), 4);
            skin.drawAlignedText(g, "Menu", skin.getIntValue("menu_title_x"), 9, 1, 3, null, 0);
        }

        String title = skin.title;
        String hint = skin.hint;
        // The title is drawn with the renderer's hint and a vertical offset of -5; without a
        // title, the fixed label Team is used with no hint.
        int y = -5;
        if (title != null) {
            if (activeTab == 1) {
                skin.drawAlignedText(g, title, skin.getIntValue("team_title_x"), 9, 1, 3, hint, y);
            } else {
                skin.drawAlignedText(g, title, skin.getIntValue("team_title_x"), 9, 1, 1, hint, y);
            }
        } else {
            if (activeTab == 1) {
                skin.drawAlignedText(g, "Team", skin.getIntValue("team_title_x"), 9, 1, 3, null, 0);
            } else {
                skin.drawAlignedText(g, "Team", skin.getIntValue("team_title_x"), 9, 1, 1, null, 0);
            }
        }

        if (focused) {

            g.setColor(skin.getIntValue("focus"));

            // The outline is 6 pixels narrower and 4 pixels shorter than the focus sprite, and
            // starts 2 pixels to the right of its box, at y 6.
            int inset = 6;
            if (activeTab == 1) {
                g.drawRect(skin.getIntValue("menu_box_right_x") + 2, 6, skin.getSpriteWidth("focus") - inset, skin.getSpriteHeight("focus") - 4);
            } else {
                g.drawRect(skin.getIntValue("menu_box_left_x") + 2, 6, skin.getSpriteWidth("focus") - inset, skin.getSpriteHeight("focus") - 4);
            }

        }


        repaintNeeded = false;

    }

    public void reset() {
    }

    public boolean isVisible() {
        return true;
    }

    public void update() {
        repaintNeeded = true;
    }

    /**
     * Keys 2 and 5 select the team and menu tabs, notifying only when the tab actually changes,
     * and return true either way; key 1 returns false.
     */
    public boolean handleKey(int buttonId) {

        if (buttonId == 2) {
            if (activeTab == 1) {
                activeTab = 0;
                update();
                listener.onSelected(56);
            }
            return true;
        }

        if (buttonId == 5) {
            if (activeTab == 0) {
                activeTab = 1;
                update();
                listener.onSelected(57);
            }
            return true;
        }

        if (buttonId == 1) {
            return false;
        }

        if (buttonId == 6) {
            listener.onSelected(54);
            return true;
        }

        // Key 8 announces the selected tab again, using the same codes as switching.
        if (buttonId == 8) {
            if (activeTab == 1) {
                update();
                listener.onSelected(57);
            } else {
                update();
                listener.onSelected(56);
            }
            return true;
        }

        return false;
    }

    public void setActive(boolean active) {
        focused = active;
    }

    public boolean animate() {
        return false;
    }

    /**
     * Taps outside the bar's rows are ignored. A tap on the unselected half reports 29 from the
     * team tab or 37 from the menu tab, and taps on the selected half do nothing. midX is half the
     * width and is compared with the raw x, without adding left.
     */
    public void handlePointer(int x, int y) {
        if (y > top + height) {
            return;
        }

        if (y < top) {
            return;
        }

        switch (activeTab) {

            case 0:
                if (x > midX) {
                    listener.onSelected(29);
                }
                break;
            case 1:
                if (x < midX) {
                    listener.onSelected(37);
                }
                break;
        }

    }
}

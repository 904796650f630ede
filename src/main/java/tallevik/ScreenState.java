/*
 * Holds what navigateTo needs for one view id: the screen to show, its tab titles and its rows,
 * captured when the state is built.
 */
package tallevik;

import tallevik.db.TeamEntry;
import tallevik.interfaces.Panel;
import tallevik.state.GameCanvas;

class ScreenState {
    TeamEntry[] entries;
    String title;
    String backTitle;
    GameCanvas screen;
    /**
     * Array taken at construction; null for views that use currentItems.
     */
    Panel[] items;
    Object argument;
    private final ScoresCanvas owner;


    public ScreenState(ScoresCanvas _owner, GameCanvas _screen, TeamEntry[] _entries, String _title, String _backTitle, Panel[] _items, Object _argument) {
        owner = _owner;
        entries = _entries;
        title = _title;
        backTitle = _backTitle;
        screen = _screen;
        items = _items;
        argument = _argument;
    }
}

package at.solmebex.amoledplayer.player.entity;

import android.view.View;

/**
 * One row of an options dialog: its name, a short description and what a tap does.
 */
public class DialogOption {
    private String option;
    private String desc;
    private View.OnClickListener action;

    /**
     * There are no setters, so a row is fixed once it is built; all three values are stored as
     * given.
     */
    public DialogOption(String option, String desc, View.OnClickListener action) {
        this.option = option;
        this.desc = desc;
        this.action = action;
    }

    public String getOption() {
        return option;
    }

    public String getDesc() {
        return desc;
    }

    public View.OnClickListener getAction() {
        return action;
    }
}

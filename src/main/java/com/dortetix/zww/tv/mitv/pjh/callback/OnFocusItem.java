package com.dortetix.zww.tv.mitv.pjh.callback;

public interface OnFocusItem {
     /**
      * Listener that receives the oper value of a focus click.
      */
     void onClickFocus(int oper);
}

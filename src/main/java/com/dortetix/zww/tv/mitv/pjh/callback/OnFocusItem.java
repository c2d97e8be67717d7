package com.dortetix.zww.tv.mitv.pjh.callback;

public interface OnFocusItem {
     /**
      * Listener that receives the position of the clicked row.
      */
     void onClickFocus(int position);
}

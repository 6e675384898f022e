/*
 * Clears the activated state on the root view of the listener's holder when run.
 */
package com.belrafen.notes;

class ResetActivatedRunnable implements Runnable {

  final CellLongClickListener cellListener;

  ResetActivatedRunnable(CellLongClickListener cellLongClickListener) {
    cellListener = cellLongClickListener;
  }

  @Override
  public void run() {
    cellListener.holder.rootView.setActivated(false);
  }
}

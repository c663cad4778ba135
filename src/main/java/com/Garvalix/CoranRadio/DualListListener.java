package com.Garvalix.CoranRadio;

import java.util.List;

/** Callback for changes to two item lists. */
public interface DualListListener {
	/* called when the lists change */
	void onListsChanged(List reserved, List queued);
}

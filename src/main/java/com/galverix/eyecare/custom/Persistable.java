/*
 * Single callback that receives an integer progress value to persist.
 */
package com.galverix.eyecare.custom;

public interface Persistable {
	void onPersist(int progress);
}

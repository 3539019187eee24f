/*
 * Limits how many times the current thread may pass a scene's check. Each call reads the count
 * stored in the thread context and rejects once it reaches the scene's maximum; otherwise it
 * stores the count plus one.
 */
package kd.bos.limiter.algorithm;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.limiter.scene.Scene;

public class Counter extends ThreadCount {
	public Counter(Scene scene) {
		super(scene);
	}

	@Override
    public void check() {
        long maxCount = scene.getMaxCount();
        long accessCount = (long) getCountInThread();
        if (accessCount >= maxCount) {
            throw new KDException(BosErrorCode.limitOverMaxCount, "Operate was terminated by Limiter. code: " + scene.getCode() + " maxCount: " + maxCount);
        }
        accessCount += 1;
        setCountIntoThread(accessCount);
    }
}

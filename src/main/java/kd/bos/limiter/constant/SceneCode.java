/*
 * Business codes for limiting scenes; MQ's code is "MQ".
 */
package kd.bos.limiter.constant;

/**
 * 场景的业务编码
 *
 */
public enum SceneCode {
	MQ("MQ");

	private String code;

	private SceneCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return this.code;
	}
}

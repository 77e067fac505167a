/*
 * Plain holder for one schedule item. programTime is the start time as text, channelKey ties the
 * item to a station, and callers set all fields after construction.
 */
package com.zaltatro.fm.entry;

/**
 * 节目单中的一个节目：开始时间 "HH:mm" 与节目名
 */
public class ProgramEntry {
	private long channelKey;
	private String programTime;
	private String programName;

	public void setChannelKey(long channelKey) {
		this.channelKey = channelKey;
	}

	public String getProgramTime() {
		return programTime;
	}

	public void setProgramTime(String programTime) {
		this.programTime = programTime;
	}

	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}
}

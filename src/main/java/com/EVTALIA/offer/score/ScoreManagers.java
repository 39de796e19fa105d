/*
 * Callback that receives the queried score as a double.
 */
package com.EVTALIA.offer.score;

/**
 * 查询积分的回调
 **/
public interface ScoreManagers {
	void query(double score);
}

package com.ibm.es.nuvo.indexer;

public class IndexerStateFSM
{
	/**
	 * FinishedOptimize is only a transition request and is never stored as the current state.
	 */
	public enum IndexerState {Idle, Text, Rebuild, Optimize, FinishedOptimize};

	private IndexerState state = IndexerState.Idle;

	public synchronized IndexerState getState()
	{
		return state;
	}

	/**
	 * Attempts a state transition; returns false if the transition is not allowed.
	 * FinishedOptimize is not a state of its own, it moves Optimize back to Text.
	 */
	public synchronized boolean setState(IndexerState state)
	{
		// From Idle any requested state is accepted except FinishedOptimize, which is only a request.
		if (this.state == IndexerState.Idle)
		{
			if (state == IndexerState.FinishedOptimize)
			{
				return false;
			}
			this.state = state;
			return true;
		}
		if (this.state == IndexerState.Text)
		{
			// Requesting the current state succeeds without change so repeated Text requests are
			// harmless.
			if (state == IndexerState.Text)
			{
				return true;
			}
			if (state == IndexerState.Idle)
			{
				this.state = IndexerState.Idle;
				return true;
			}
			if (state == IndexerState.Optimize)
			{
				this.state = IndexerState.Optimize;
				return true;
			}
			return false;
		}
		// A rebuild can only end by returning to Idle; no other work may start during it.
		if (this.state == IndexerState.Rebuild)
		{
			if (state == IndexerState.Idle)
			{
				this.state = IndexerState.Idle;
				return true;
			}
			return false;
		}
		if (this.state == IndexerState.Optimize)
		{
			if (state == IndexerState.FinishedOptimize)
			{
				this.state = IndexerState.Text;
				return true;
			}
			if (state == IndexerState.Text)
			{
				return true;
			}
			return false;
		}
		return false;
	}
}

package com.ibm.es.nuvo.indexer;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.index.SegmentInfos;

/**
 * Extends Lucene's {@link LogByteSizeMergePolicy} to have a custom
 * implementation of {@link MergePolicy#findForcedDeletesMerges(SegmentInfos)}.
 * Code comes from lucene's implementation of
 * {@link MergePolicy#findForcedDeletesMerges(SegmentInfos)}, with one line of
 * code changed:
 * 
 * <pre>
 * <b>if (pctDeletes &#62; minDeletePercentageForMergeDeletes)</b> {
 *   spec.add(new OneMerge(segments.subList(i, i + 1)));
 * }
 * </pre>
 * 
 * That is, we added an additional condition to turn on the self-merge:
 * 
 * <pre>
 * pctDeletes &#62; minDeletePercentageForMergeDeletes
 * </pre>
 * 
 * This is only done if we're doing a self-merge because of percent deletes.
 */
public class CustomLogByteSizeMergePolicy extends LogByteSizeMergePolicy
{
	/**
	 * Percentage threshold, compared strictly: a segment exactly at this value is not self-merged.
	 */
	int minDeletePercentageForMergeDeletes = 30; // default

	private CustomLogByteSizeMergePolicy()
	{
	}

	CustomLogByteSizeMergePolicy(int minDeletePercentageForMergeDeletes)
	{
		this.minDeletePercentageForMergeDeletes = minDeletePercentageForMergeDeletes;
	}

	/**
	 * Code reused from lucene's implementation of this method.
	 */
	@Override
	public MergeSpecification findForcedDeletesMerges(SegmentInfos segmentInfos)
			throws CorruptIndexException, IOException
	{
		// Segments already being merged are skipped so no segment is placed in two merges.
		final Collection<SegmentInfo> mergingSegments = writer.get()
				.getMergingSegments();
		List<SegmentInfo> segments = segmentInfos.asList();
		final int numSegments = segments.size();
		if (verbose())
		{
			message("findForcedDeleteMerges: " + numSegments + " segments");
		}
		MergeSpecification spec = new MergeSpecification();
		final IndexWriter w = writer.get();
		assert w != null;
		for (int i = 0; i < numSegments; i++)
		{
			final SegmentInfo info = segmentInfos.info(i);
			if (mergingSegments.contains(info))
			{
				continue;
			}
			final int delCount = w.numDeletedDocs(info);
			// The verbose message is written for every segment with deletions, including those
			// that then fall under the threshold and are not merged.
			if (delCount > 0)
			{
				if (verbose())
				{
					message("  segment " + info.name
							+ " has deletions, self merge will be done");
				}
				// Gives a percentage in the range 0 to 100; for example 40 deletions out of 100
				// docs gives 40.0, which passes the default of 30.
				final double pctDeletes = 100.0 * (double) delCount
						/ (double) info.docCount;
				// custom condition: only self-merge segments with enough deletions
				if (pctDeletes > minDeletePercentageForMergeDeletes)
				{
					// Each qualifying segment gets its own single-segment merge that rewrites it
					// without its deleted documents.
					spec.add(new OneMerge(segments.subList(i, i + 1)));
				}
			}
		}
		return spec;
	}

}

/*
 * Builds a tree of ExternalReport entries under a root node that holds no report, then flattens it
 * breadth-first into the list field data for JSON output. add hangs each report under the node
 * whose id equals its parent id and clears the cached list. getAsReportsList rebuilds the list on
 * demand, which also rewrites every report's level. A report's parent must be added before the
 * report itself, since add looks the parent up in the tree as it stands then.
 */
package com.pelvirex.collector.plugin.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvirex.collector.exception.SerializationException;
import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.ResponseCode;
import com.pelvirex.collector.plugin.ServiceResponse;
import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

@Deprecated
public class HierarchyExternalReportsResponse extends ServiceResponse {
	private List<ExternalReport> data;
	private transient String error;

	@Override
	public ContentType getContentType() {
		return ContentType.JSON;
	}

	@Override
	public byte[] serialize() throws SerializationException {

		// serializeNulls makes null fields, such as a missing parent_id, appear as JSON null
		// instead of being dropped.
		Gson gson = new GsonBuilder().serializeNulls().create();
		// Filled before toJson because data is the field Gson writes, while the transient root is
		// skipped. After an add, data is null until it is rebuilt here.
		data = getAsReportsList();
		String reportsSrt = gson.toJson(this);
		// getBytes without a charset uses the platform default encoding.
		return reportsSrt.getBytes();
	}

	@Override
	public ResponseCode getResponseCode() {
		if (error != null) {
			return ResponseCode.FAILURE;
		}
		return ResponseCode.SUCCESS;
	}

	public List<ExternalReport> getAsReportsList() {
		if (data == null) {
			data = root.breadthFirstSearch();
		}
		return data;
	}

	@Override
	public String getMessage() {
		if (error != null) {
			return error;
		}
		return "Success";
	}

	public HierarchyExternalReportsResponse add(ExternalReport report) {
		data = null;
		// The root's getId is null, so a report whose parent id compares equal to null under
		// StringUtils.equals goes straight under the root. A parent id not yet in the tree yields
		// null, and the next line then throws NullPointerException.
		ReportsTreeNode parent = root.getNode(report.getParentId());
		parent.add(new ReportsTreeNode(report));
		return this;
	}

	// ------------------- tree structure implementation

	public static class ReportsTreeNode {
		private ExternalReport report;
		private List<ReportsTreeNode> children = new ArrayList<>();

		public ReportsTreeNode(ExternalReport report) {
			this.report = report;
		}

		public String getId() {
			return report == null ? null : report.getId();
		}

		public String getParentId() {
			return report == null ? null : report.getParentId();
		}

		/**
		 * Depth-first search that checks this node before its children, in insertion order, so if
		 * ids repeat the first match wins.
		 */
		public ReportsTreeNode getNode(String id) {
			if (StringUtils.equals(getId(), id)) {
				return this;
			}
			for (ReportsTreeNode node : children) {
				ReportsTreeNode tmp = node.getNode(id);
				if (tmp != null) {
					return tmp;
				}
			}
			return null;
		}

		public List<ReportsTreeNode> getChildren() {
			return children;
		}

		public void add(ReportsTreeNode node) {
			children.add(node);
		}

		/**
		 * Counts the nodes on the longest downward path, so a leaf returns 1. Example: a root with
		 * child A, where A has child B, plus a second child C, gives 3.
		 */
		public int getDepth() {
			int res = 0;
			for (ReportsTreeNode node : getChildren()) {
				int tmp = node.getDepth();
				res = tmp > res ? tmp : res;
			}
			return res + 1;
		}

		/**
		 * Assigns levels first, then walks the tree level by level with a FIFO queue and skips the
		 * root, which has no report. For root to A to B and root to C, fillLevels(2) sets A and C
		 * to 1 and B to 0, and the result order is A, C, B.
		 */
		public List<ExternalReport> breadthFirstSearch() {
			int depth = getDepth();
			fillLevels(depth - 1);

			Queue<ReportsTreeNode> treeNodes = new LinkedList<>();
			List<ExternalReport> res = new ArrayList<>();
			treeNodes.add(this);
			while (!treeNodes.isEmpty()) {
				ReportsTreeNode node = treeNodes.poll();
				List<ReportsTreeNode> children = node.getChildren();
				treeNodes.addAll(children);
				if (node.report != null) {
					res.add(node.report);
				}
			}
			return res;
		}

		/**
		 * Flattens one generation: the direct children of each given node, in list order.
		 */
		public static List<ReportsTreeNode> getAllChildren(List<ReportsTreeNode> nodes) {
			List<ReportsTreeNode> res = new ArrayList<>();
			for (ReportsTreeNode node : nodes) {
				res.addAll(node.getChildren());
			}
			return res;
		}

		/**
		 * Gives this node's report the given level and each child one less. Started at depth minus
		 * 1, the deepest leaf ends at 0, so the check fires only when the start is smaller than
		 * that.
		 */
		public void fillLevels(int level) {
			if (level < 0) {
				throw new IllegalArgumentException("Incorrect node level");
			}
			if (report != null) {
				report.setLevel(level);
			}
			for (ReportsTreeNode node : getChildren()) {
				node.fillLevels(level - 1);
			}
		}
	}

	private transient ReportsTreeNode root = new ReportsTreeNode(null);
}

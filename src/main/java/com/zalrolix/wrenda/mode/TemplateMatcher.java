/*
 * Chooses a layout template for a page and moves its photos onto that template's slots, either
 * after one slot is removed from a page (matchForRemove, then applyRemove) or when a source page's
 * photos are combined with a target page's (matchForMerge, then applyMerge). Each match call
 * stores the pages, working lists and best result in fields that its apply call later reads, so an
 * apply call must follow its own match call. For every candidate template a MatchResult pairs
 * existing slots with candidate slots by distanceTo and scores the pairing from aspect-ratio, area
 * and distance terms. Results are sorted ascending by score and the lowest is kept.
 */
package com.zalrolix.wrenda.mode;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

/**
 * Holds the state of one match-and-apply cycle at a time; each match call overwrites the fields it
 * uses.
 */
public class TemplateMatcher {
	private final static String LOG_TAG = "w";

	/**
	 * One MergeSlot per merged photo, in the order of slots, holding the photo's slot on the page
	 * it came from; built by buildPhotoSlots and paired by buildMergeResult.
	 */
	private ArrayList<MergeSlot> photoSlots;
	/**
	 * Copies of the merged photos, each tagged with the page it came from; written by
	 * buildMergedPhotos and read by filterCandidates, mergeUniformSlots and applyMerge, which
	 * resets each tag to the default.
	 */
	private ArrayList<WDPhoto> slots; // Used to record intermediate data
	/**
	 * Remove mode: the page's slots other than the one titled templateId, in page order; every
	 * candidate result shares this list.
	 */
	private ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> templates; // Used to record intermediate data
	/**
	 * In remove mode sourcePage, targetPage and page all refer to the same page, so merge helpers
	 * such as getNearbyTemplates also work there.
	 */
	private WDPage sourcePage;
	private WDPage targetPage;
    private WDPage page;
	/**
	 * Compared case-insensitively with slot titles, both when matching and in applyRemove.
	 */
	private String templateId; // Slot to be removed
	private int layoutId; // Current layout's layout id
	/**
	 * Lowest-scoring result of the latest match; applyRemove and applyMerge read their slot
	 * mapping from it.
	 */
	private MatchResult bestResult;

	// Merge types
	public enum SlotRelation {
		// Default
		WDSlotRelationFromTypeDefault,
		// Slot comes from the source page
		WDSlotRelationFromTypeMergeFrom,
		// Slot comes from the target page
		WDSlotRelationFromTypeMergeTo
	}

	/**
	 * Chooses which formulas getNorm, getArea and getScore apply.
	 */
	public enum MatchMode {
		// Two pages are merged into one
		WDTemplateMatchModeMerge,
		// Page has a slot to be removed
		WDTemplateMatchModeRemove
	}

	// Slot of the source page or of the target page
	public class MergeSlot {
		// Template slot associated with this photo
		public com.zalrolix.wrenda.mode.PhotoSlot template;
		// Page the slot comes from
		public SlotRelation slotRelation;

		/**
		 * Requires this slot's template to be non-null; two slots match only when they hold an
		 * equal template and come from the same page, so same-titled slots of the two pages stay
		 * apart.
		 */
		public boolean matches(MergeSlot s) {
			return template.equals(s.template) && slotRelation == s.slotRelation;
		}
	}

	// A slot paired with a slot of the candidate template
	public class SlotPair {
		public com.zalrolix.wrenda.mode.PhotoSlot source;
		public com.zalrolix.wrenda.mode.PhotoSlot target;
		/**
		 * Distance from source to target as returned by distanceTo; summed, and partly reduced, in
		 * getPenalty.
		 */
		public float cost;
		/**
		 * Default for remove-mode pairs; merge pairs record which page the source slot belongs to,
		 * which findPairedName and the count methods filter on.
		 */
		public SlotRelation relation;

		/**
		 * Remove-mode constructor: the default relation it sets is what findMatchedName looks up.
		 */
		public SlotPair(com.zalrolix.wrenda.mode.PhotoSlot s, com.zalrolix.wrenda.mode.PhotoSlot t, float c) {
			source = s;
			target = t;
			cost = c;
			relation = SlotRelation.WDSlotRelationFromTypeDefault;
		}

		public SlotPair(com.zalrolix.wrenda.mode.PhotoSlot s,
                        com.zalrolix.wrenda.mode.PhotoSlot t,
                        float c,
						SlotRelation r) {
			source = s;
			target = t;
			cost = c;
			relation = r;
		}
	}

	/**
	 * One candidate template's pairing and the scores derived from it; lower scores are better
	 * because callers sort ascending and take the first.
	 */
	public class MatchResult {
		// The merge mode, to find out how to apply
		private MatchMode mode;
		// Candidate layout template
		private LayoutTemplate template;
		// Pairing result
		private ArrayList<SlotPair> pairs;
		// Slots of the source page
		private ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> sourceTemplates;
		// Slots of the target page
		private ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> targetTemplates;
		// Remaining slots of the page
		private ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> templates;

		// Calculated fields
		private float norm, area, penalty;
		/**
		 * Set by addPair and never cleared in this class. While it is true, the norm, area and
		 * penalty getters recompute from pairs on every call; while it is false, meaning no pair
		 * was ever added, they return the stored fields, which start at 0.
		 */
		private boolean cached;

		// Accessors
		public ArrayList<SlotPair> getPairs() {
			return pairs;
		}

		public LayoutTemplate getTemplate() {
			return template;
		}

		/**
		 * A null pair is ignored. pairs stays null until the first pair arrives, and the lookup,
		 * count and compute methods iterate it without a null check, so they expect at least one
		 * pair.
		 */
		public void addPair(SlotPair k) {
			if (k == null) {
				return;
			}
			if (pairs == null) {
				pairs = new ArrayList<SlotPair>();
			}
			pairs.add(k);
			cached = true;
		}

		/**
		 * Remove-mode lookup, since remove pairs are built with the default relation.
		 */
		public String findMatchedName(String name) {
			return findPairedName(name, SlotRelation.WDSlotRelationFromTypeDefault);
		}

		/**
		 * Returns the target title of the first pair with this relation whose source title equals
		 * source ignoring case, or null when none does. The relation check stops a title that
		 * exists on both pages from resolving to the other page's pair.
		 */
		public String findPairedName(String source, SlotRelation relation) {
            for (SlotPair k : pairs) {
                if (k.relation == relation && k.source.title.equalsIgnoreCase(source)) {
                    return k.target.title;
                }
            }
			return null;
		}

		/**
		 * Number of pairs whose slot came from the source page; together with countMergeTo it
		 * decides which side gets reduced factors in computeNorm and getPenalty.
		 */
		public int countMergeFrom() {
            int count = 0;
            for (SlotPair k : pairs) {
                if (k.relation == SlotRelation.WDSlotRelationFromTypeMergeFrom) {
                    count++;
                }
            }
			return count;
		}

		public int countMergeTo() {
            int count = 0;
            for (SlotPair k : pairs) {
                if (k.relation == SlotRelation.WDSlotRelationFromTypeMergeTo) {
                    count++;
                }
            }
			return count;
		}

		// Computed values
		public float getNorm() {
            if (!cached) {
                return this.norm;
            }

            this.cached = true;
            // Merge mode softens factors of single-slot sides through computeNorm; remove mode
            // uses the plain ratio product.
            switch (this.mode) {
                case WDTemplateMatchModeMerge: {
                    this.norm = this.computeNorm();
                }
                break;

                case WDTemplateMatchModeRemove: {
                    this.norm = this.computeDistance();
                }
                break;

                default: {
                    this.norm = 1.0f;
                }
                break;
            }

            return this.norm;
		}

		/**
		 * Multiplies, over all pairs, the larger aspect ratio (width over height) divided by the
		 * smaller, so 1 means every pair keeps its shape and any mismatch raises it. Example:
		 * ratios 1.5 against 1.0 give 1.5, and a second pair 0.75 against 0.6 gives 1.25, for
		 * 1.875 in total.
		 */
		public float computeDistance() {
			float d = 1.0f;
			for (SlotPair k : pairs) {
                float rs = (k.source.width / k.source.height);
				float rt = (k.target.width / k.target.height);
				// Pairs with a zero ratio are left out rather than divided by zero.
				if (rs == 0 || rt == 0) {
					continue;
				}
				float delta;
				if (rs >= rt) {
					delta = rs / rt;
				} else if (rs < rt) {
					delta = rt / rs;
				} else {
					// Reached only when a ratio is NaN, since both comparisons above are then
					// false; such a pair contributes a factor of 1.
					delta = 1;
				}
				d *= delta;
			}
			return d;
		}

		/**
		 * Same ratio product as computeDistance, except that a pair's factor is square-rooted when
		 * it is the only pair from its page, so a lone slot moved from one page weighs less.
		 * Example: a factor of 2.25 on the single source-page pair becomes 1.5.
		 */
		public float computeNorm() {
			float z = 1.0f;

			for (SlotPair k : pairs) {
                float rs = (k.source.width / k.source.height);
                float rt = (k.target.width / k.target.height);
				if (rs == 0 || rt == 0) {
					continue;
				}
				float delta;
				if (rs >= rt) {
					delta = rs / rt;
				} else if (rs < rt) {
					delta = rt / rs;
				} else {
					delta = 1;
				}

				switch (k.relation) {
				case WDSlotRelationFromTypeMergeFrom:
                    if (countMergeFrom() == 1) {
                        delta = (float) Math.sqrt(delta);
                    }
					break;
				case WDSlotRelationFromTypeMergeTo:
                    if (countMergeTo() == 1) {
                        delta = (float) Math.sqrt(delta);
                    }
					break;
				default:

					break;
				}
				z *= delta;
			}
			return z;
		}

		/**
		 * Merge mode uses computeAreaRatio and remove mode computeAreaScore; both form the same
		 * product.
		 */
		public float getArea() {
            if (!cached) {
                return this.area;
            }

            this.cached = true;
            switch (this.mode) {
                case WDTemplateMatchModeMerge: {
                    this.area = computeAreaRatio();
                }
                break;

                case WDTemplateMatchModeRemove: {
                    this.area = computeAreaScore();
                }
                break;

                default: {
                    this.area = 1.0f;
                }
                break;
            }

            return this.area;
		}

		/**
		 * Multiplies, over all pairs, the larger slot area divided by the smaller; pairs with a
		 * zero area are skipped. Example: areas 6 and 4 give 1.5, while areas 2 and 2 contribute
		 * 1.
		 */
		public float computeAreaRatio() {
			float a = 1.0f;
			for (SlotPair k : pairs) {
				float as = k.source.width * k.source.height;
				float at = k.target.width * k.target.height;
				if (as == 0 || at == 0) {
					continue;
				}
				float delta;
				if (as >= at) {
					delta = as / at;
				} else if (as < at) {
					delta = at / as;
				} else {
					delta = 1;
				}
				a *= delta;
			}
			return a;
		}

		/**
		 * Same product as computeAreaRatio, used for remove mode.
		 */
		public float computeAreaScore() {
			float s = 1.0f;
			for (SlotPair k : pairs) {
				float as = k.source.width * k.source.height;
				float at = k.target.width * k.target.height;
				if (as == 0 || at == 0) {
					continue;
				}
				float delta;
				if (as >= at) {
					delta = as / at;
				} else if (as < at) {
					delta = at / as;
				} else {
					delta = 1;
				}
				s *= delta;
			}
			return s;
		}

		/**
		 * Sums the pair costs. In merge mode the costs of the page contributing fewer pairs are
		 * cut to a fifth, a tie going to the source page, so the larger page's moves dominate.
		 * Example: one source pair costing 5 and three target pairs costing 1 each give 5 × 0.2 +
		 * 3 = 4. Default pairs are summed unchanged.
		 */
		public float getPenalty() {
			if (!cached) {
				return penalty;
			}
			float p = 0;
			int mfc = countMergeFrom();
			int mtc = countMergeTo();
            for (SlotPair k : pairs) {
				float cost = k.cost;
				switch (k.relation) {
				case WDSlotRelationFromTypeMergeFrom:
					if (mfc <= mtc) {
						cost *= 0.2f;
					}
					break;

				case WDSlotRelationFromTypeMergeTo:
					if (mtc < mfc) {
						cost *= 0.2f;
					}
					break;

				default:

					break;
				}
				p += cost;
			}
			this.penalty = p;
			return p;
		}

		/**
		 * Merge mode with exactly two pairs scores by shape alone. Otherwise merge adds the area
		 * (square-rooted unless both pages contribute more than one pair) and ten times the
		 * penalty to the norm. Remove mode multiplies the square root of the norm by the squared
		 * penalty, e.g. norm 1.44 and penalty 3 give 1.2 × 9 = 10.8; a zero penalty gives 0
		 * whatever the shapes.
		 */
		public float getScore() {
			switch (this.mode) {
			case WDTemplateMatchModeMerge:
				if (pairs.size() == 2) {
					return this.getNorm();
				}
				// Both pages contribute more than one slot
				if (countMergeFrom() > 1 && countMergeTo() > 1) {
					return this.getNorm() + this.getArea() + 10 * this.getPenalty();
				}
				return (float) (this.getNorm() + Math.sqrt(this.getArea()) + 10 * this.getPenalty());
			case WDTemplateMatchModeRemove:
				return (float) (Math.sqrt(this.getNorm()) * Math.pow(this.getPenalty(), 2));
			default:
				return (float) (Math.sqrt(this.getNorm()) * Math.pow(this.getPenalty(), 2));
			}
		}
	}

	/**
	 * Points all three page fields at the one page before searching; applyRemove relies on the
	 * page, templateId and bestResult set here.
	 */
	public MatchResult matchForRemove(String templateId, WDPage page, boolean isSpread) {
		this.page = page;
		this.sourcePage = page;
		this.targetPage = page;
		this.layoutId = page.getTemplate().getLayoutKind();
		// *** Find matching result
		this.bestResult = this.findRemoveMatch(templateId, isSpread);
		return this.bestResult;
	}

	/**
	 * The steps must run in this order: buildMergedPhotos removes duplicate photos from the pages
	 * and fills slots, which buildPhotoSlots and mergeUniformSlots read. When mergeUniformSlots
	 * reports that every photo comes from one page, it has already updated the target page, no
	 * candidate search runs, and the returned value is whatever bestResult already held.
	 */
	public MatchResult matchForMerge(WDPage sourcePage, WDPage targetPage) {
		this.sourcePage = sourcePage;
		this.targetPage = targetPage;
		this.layoutId = targetPage.getTemplate().getLayoutKind();
		// *** Build merged slots
		this.slots = this.buildMergedPhotos();
		// *** Additional steps to find out best candidates
		this.buildPhotoSlots();
		// Check if all photos come from the same page
		boolean flag = this.mergeUniformSlots();
		if (!flag) {
			this.bestResult = this.findBestCandidate();
		}
		return this.bestResult;
	}

	// Handle remove result
	private MatchResult findRemoveMatch(String templateId, boolean isSpread) {
		this.templateId = templateId;
		// *** Find out how to remap the templates
		// Get templates
		this.templates = new ArrayList<>();
        if (this.page.getPhotoSlotList() != null && !this.page.getPhotoSlotList().isEmpty()) {
            for (com.zalrolix.wrenda.mode.PhotoSlot t : page.getPhotoSlotList()) {
                if (templateId.equalsIgnoreCase(t.title)) {
                    continue;
                }
                this.templates.add(t);
            }
        }
		ArrayList<LayoutTemplate> candidates = new ArrayList<>();
		// Only one slot left
		if (this.templates.size() == 1) {
            candidates.add(LayoutTemplateManager.getInstance().getSpreadTemplate(isSpread));
		} else {
			PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
            boolean isSquare = book != null && book.isSquare();
            candidates = LayoutTemplateManager.getInstance().getFilteredTemplates(
                    isSquare ? 1 : 0,
                    this.templates.size(),
                    this.page.getLayoutMode(),
                    this.page.getTemplate().getLayoutKind());
		}
		ArrayList<MatchResult> results = new ArrayList<>();
        for (LayoutTemplate t : candidates) {
            results.add(this.buildRemoveResult(t));
        }
		// Ascending by score, so the lowest score comes first; a NaN score compares equal to
		// everything, since both differences then test false.
		Collections.sort(results, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return this.compareResults((MatchResult) lhs, (MatchResult) rhs);
			}

			public int compareResults(MatchResult t1, MatchResult t2) {
				if (t1.getScore() - t2.getScore() < 0) {
					return -1;
				} else if (t1.getScore() - t2.getScore() > 0) {
					return 1;
				} else {
					return 0;
				}
			}
		});
        this.bestResult = results.get(0);
        Logger.d(TemplateMatcher.LOG_TAG,
                String.format(Locale.getDefault(),
                        "Ret_remove--->templateid=%s, norm=%f, distance=%f, area=%f, ratio=%f",
                        this.bestResult.template.getTemplateId(), this.bestResult.getScore(),
                        this.bestResult.getPenalty(), this.bestResult.getArea(), this.bestResult.getNorm()));
        return results.get(0);
	}

	/**
	 * Pairs the remaining slots against a copy of the candidate's slot list, so removing used
	 * slots leaves the template's own list intact.
	 */
	private MatchResult buildRemoveResult(LayoutTemplate candidate) {
		// ************************ Generate pairs
		MatchResult result = new MatchResult();
		result.mode = MatchMode.WDTemplateMatchModeRemove;
		result.template = candidate;
		result.templates = this.templates;

		// ************************ Pairing using algorithm
		// Remaining slots
        ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> ts = (ArrayList<com.zalrolix.wrenda.mode.PhotoSlot>) candidate.getPhotoSlots(this.page.getLayoutMode())
                .clone();
		ArrayList<Integer> bestAssign = null;
		float bestScore = Float.MAX_VALUE;
		float score;

		// With two remaining slots every one-to-one assignment is tried and the one with the
		// smallest total distance wins; this needs the candidate to have at least two slots.
		if (this.templates.size() == 2) {
            for (ArrayList<Integer> content : this.buildAssignments(this.templates.size())) {
                score = 0;
                for (int assign : content) {
                    // Codes are 10 × source index + target index, e.g. 10 means source 1 to target
                    // 0; this decoding holds while indices stay below 10.
                    int sIndex = assign / 10;
                    int tIndex = assign % 10;
                    score += this.templates.get(sIndex).distanceTo(ts.get(tIndex));
                }
                if (score < bestScore) {
                    bestScore = score;
                    bestAssign = content;
                }
            }

            for (int assign : bestAssign) {
                int sIndex = assign / 10;
                int tIndex = assign % 10;
                com.zalrolix.wrenda.mode.PhotoSlot s = this.templates.get(sIndex);
                com.zalrolix.wrenda.mode.PhotoSlot t = ts.get(tIndex);
                float distance = s.distanceTo(t);
                result.addPair(new SlotPair(s, t, distance));
            }
        } else {
			// For other counts, slots whose nearest orientation-compatible candidate is closest
			// choose first; each takes the nearest still-unused candidate slot of any orientation,
			// which is then removed so no two sources share it.
			ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> sorts = this.sortTemplatesByDistance(this.templates, ts);
            for (com.zalrolix.wrenda.mode.PhotoSlot s : sorts) {
                bestScore = Float.MAX_VALUE;
                com.zalrolix.wrenda.mode.PhotoSlot bestT = null;
                for (com.zalrolix.wrenda.mode.PhotoSlot t : ts) {
                    float distance = s.distanceTo(t);
                    if (distance < bestScore) {
                        bestScore = distance;
                        bestT = t;
                    }
                }
                result.addPair(new SlotPair(s, bestT, bestScore));
                ts.remove(bestT);
            }
        }

		return result;
	}

    // Build possible pairs betwen source pattern and target pattern
    private ArrayList<ArrayList<Integer>> buildAssignments(int n) {
        // All index pairs, encoded as 10 * source + target
        ArrayList<Integer> M = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                int code = 10 * i + j;
                M.add(code);
            }
        }
        // Builds n! assignments, each a one-to-one set of codes. For n = 2, M is [0, 1, 10, 11];
        // the first pass keeps 0 and 11, and in the second pass 0 is dropped as already covered,
        // leaving 1 and 10, so the result is [[0, 11], [1, 10]].
        ArrayList<ArrayList<Integer>> pairs = new ArrayList<>();
        int total = this.factorial(n);
        int j;
        for (int k = 0; k < total; k++) {
            ArrayList<Integer> set = new ArrayList<>();
            // Scanning M n times lets a code skipped earlier in a pass be tried again once other
            // codes are placed.
            for (j = 0; j < n; j++) {
                for (int m : M) {
                    if (this.canAddIndex(set, m)) {
                        set.add(m);
                        // A code is taken back when earlier assignments already use up every
                        // completion of the partial set, which pushes each new assignment away
                        // from the earlier ones.
                        if (this.isRedundantAssignment(pairs, set)) {
                            set.remove(Integer.valueOf(m));
                        }
                    }
                }
            }
            pairs.add(set);
        }
        return pairs;
    }

    /**
     * Compares the partial set against the assignments built so far and counts how many contain
     * every code of it.
     */
    private boolean isRedundantAssignment(ArrayList<ArrayList<Integer>> pairs, ArrayList<Integer> added) {
        if (pairs.size() == 0) {
            return false;
        }
        // Number of pairs
        int level = pairs.get(0).size();
        // Count existing assignments that already contain the added one
        int redundant = 0;
        boolean flag = false;
        // A partial set of s codes out of level can be completed in (level − s)! ways; once that
        // many earlier assignments contain it, every completion is taken. Example: level 2,
        // partial [0] and earlier [[0, 11]] give 1 ≥ 1!, so it is redundant.
        for (ArrayList<Integer> content : pairs) {
            if (content.containsAll(added)) {
                redundant++;
            }
        }
        // When level equals added.size(), factorial(0) returns 0, so a full set is redundant as
        // soon as any earlier assignment already contains it.
        if (redundant >= this.factorial(level - added.size()) &&
                redundant > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Returns false at the first code of a found in b; an empty a gives true.
     */
    private boolean areDisjoint(ArrayList<Integer> a, ArrayList<Integer> b) {
        for (int assign : a) {
            if (b.contains(assign)) {
                return false;
            }
        }
        return true;
    }

    // Check if the new item can be added to the set
    private boolean canAddIndex(ArrayList<Integer> pairs, int added) {
        // Rejects a code whose source or target index is already used in the set, so each set
        // stays one-to-one. Example: set [1] (0 to 1) rejects 11 (1 to 1) for its target and
        // accepts 10 (1 to 0).
        boolean flag = true;
		int ai = added / 10;
		int aj = added % 10;
		for (int pair : pairs) {
			int si = pair / 10;
			int sj = pair % 10;
			if (si == ai || sj == aj) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	/**
	 * Any n ≤ 0 gives 0; the int result overflows past 12!, far beyond the two-slot caller.
	 */
	private int factorial(int n) {
        if (n <= 0) {
            return 0;
        }
        if (n == 1) {
            return 1;
        } else {
            return n * this.factorial(n - 1);
        }
    }

    /**
     * Needs a prior matchForRemove for page, templateId and bestResult. Deletes the photo in the
     * removed slot, then moves each other photo to the candidate slot its old slot was paired
     * with; a slot left unpaired gives its photo a null slot name.
     */
    public void applyRemove() {
        if (this.page == null) {
            return;
        }
        // Copies of the remaining slots supply the titles for the second pass.
        ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> cloned = new ArrayList<>();
        if (this.page.getPhotoSlotList() != null && !this.page.getPhotoSlotList().isEmpty()) {
            for (com.zalrolix.wrenda.mode.PhotoSlot t : this.page.getPhotoSlotList()) {
                if (this.templateId.equalsIgnoreCase(t.title)) {
                    this.page.removePhoto(this.page.findPhotoBySlot(this.templateId));
                    continue;
                }
                com.zalrolix.wrenda.mode.PhotoSlot clone = new com.zalrolix.wrenda.mode.PhotoSlot(t);
                cloned.add(clone);
            }
        }
        // Update photos
        for (com.zalrolix.wrenda.mode.PhotoSlot t : cloned) {
            WDPhoto photo = this.page.findPhotoBySlot(t.title);
            String slot = this.bestResult.findMatchedName(t.title);
            if (photo != null) {
                photo.setSlot(slot);
            }
        }
    }

	/**
	 * Scores every filtered candidate and keeps the lowest; returns null, leaving bestResult
	 * unchanged, when there is no candidate.
	 */
	private MatchResult findBestCandidate() {
		ArrayList<LayoutTemplate> candidates = this.filterCandidates();

		ArrayList<MatchResult> results = new ArrayList<>();
        for (LayoutTemplate t : candidates) {
            results.add(this.buildMergeResult(t));
        }
		Collections.sort(results, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return this.compareResults((MatchResult) lhs, (MatchResult) rhs);
			}

			public int compareResults(MatchResult t1, MatchResult t2) {
				if (t1.getScore() - t2.getScore() < 0) {
					return -1;
				} else if (t1.getScore() - t2.getScore() > 0) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		if (results.size() > 0) {
            this.bestResult = results.get(0);
			return this.bestResult;
		}
		return null;
	}

	/**
	 * Alters both real pages: a photo id present on both loses one copy. If both copies or neither
	 * are edited (image meta not at its default for the slot's face flag), the target's copy goes;
	 * otherwise the unedited one goes. The loops run over separate copies, so these removals do
	 * not disturb iteration. The photos left on each page are then copied again and tagged with
	 * their origin.
	 */
	private ArrayList<WDPhoto> buildMergedPhotos() {
		ArrayList<WDPhoto> spts = (ArrayList<WDPhoto>) this.sourcePage.getPhotos();
		ArrayList<WDPhoto> tpts = (ArrayList<WDPhoto>) this.targetPage.getPhotos();

		// Clone photos first
		ArrayList<WDPhoto> sclone = new ArrayList<>();
        for (WDPhoto p : spts) {
            sclone.add(p.copy());
        }

		ArrayList<WDPhoto> tclone = new ArrayList<>();
        for (WDPhoto p : tpts) {
            tclone.add(p.copy());
        }

		// Drop photos present on both pages
        for (WDPhoto ps : sclone) {
            for (WDPhoto pt : tclone) {
                if (ps.getPhotoId().equalsIgnoreCase(pt.getPhotoId())) {
                    PhotoEditHelperBase.ImageMeta tps = ps.getImageMeta();
                    PhotoEditHelperBase.ImageMeta tpt = pt.getImageMeta();
                    // A photo without a slot counts as faceless.
                    boolean spsf = ps.findSlot() == null ? false : ps.findSlot().hasFace();
                    boolean spst = pt.findSlot() == null ? false : pt.findSlot().hasFace();
                    boolean sf = tps != null && !tps.isDefault(spsf);
                    boolean tf = tpt != null && !tpt.isDefault(spst);
                    // Both or neither edited: drop the target's copy
                    if ((!sf && !tf) || (sf && tf)) {
                        this.targetPage.removePhotoById(pt.getPhotoId());
                    } else {
                        // Keep the edited copy
                        if (!sf) {
                            this.sourcePage.removePhotoById(ps.getPhotoId());
                        } else if (!tf) {
                            this.targetPage.removePhotoById(pt.getPhotoId());
                        }
                    }
                }
            }
        }

		// Tag copies with the page they come from
		ArrayList<WDPhoto> merges = new ArrayList<>();
        // Source photos come first, then target photos; buildPhotoSlots and mergeUniformSlots see
        // this order.
        for (WDPhoto p : (ArrayList<WDPhoto>) this.sourcePage.getPhotos()) {
            WDPhoto clone = p.copy();
            clone.slotRelation = SlotRelation.WDSlotRelationFromTypeMergeFrom;
            merges.add(clone);
        }
        for (WDPhoto p : (ArrayList<WDPhoto>) this.targetPage.getPhotos()) {
            WDPhoto clone = p.copy();
            clone.slotRelation = SlotRelation.WDSlotRelationFromTypeMergeTo;
            merges.add(clone);
        }
		this.slots = merges;
		return this.slots;
	}

	// Group photos into slots
	private void buildPhotoSlots() {
		// Looks up each photo's slot by name on the page the photo came from; a photo with the
		// default tag gets no MergeSlot, so photoSlots can be shorter than slots.
		ArrayList<MergeSlot> sts = new ArrayList<>();
        for (WDPhoto p : this.slots) {
            MergeSlot s = null;
            SlotRelation relation = p.slotRelation;
            String slot = p.getSlot();
            if (relation == SlotRelation.WDSlotRelationFromTypeMergeFrom) {
                s = new MergeSlot();
                s.template = sourcePage
                        .getPhotoSlot(slot);

                s.slotRelation = relation;
            } else if (relation == SlotRelation.WDSlotRelationFromTypeMergeTo) {
                s = new MergeSlot();
                s.template = targetPage.getPhotoSlot(slot);
                s.slotRelation = relation;
            }
            if (s != null) {
                sts.add(s);
            }
        }
		this.photoSlots = sts;
	}

	// Templates with at least as many landscape and portrait slots as the photos need;
	// falls back to all templates when none qualifies
	private ArrayList<LayoutTemplate> filterCandidates() {
		ArrayList<LayoutTemplate> candidates = new ArrayList<>();
		PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        boolean isSquare = book != null && book.isSquare();
        // The count is taken after buildMergedPhotos has dropped duplicates.
        int count = this.slots.size();
        ArrayList<LayoutTemplate> ct = LayoutTemplateManager.getInstance().getFilteredTemplates(isSquare ? 1 : 0, count,
                this.targetPage.getLayoutMode(), this.targetPage.getTemplate().getLayoutKind());

		// Counts photos by displayed orientation, squares counting as landscape; photos of unknown
		// size count in neither. Example: photos 4000 × 3000, 3000 × 3000 and 3000 × 4000 give sw
		// = 2 and sh = 1, so a template with three landscape slots fails and one with two
		// landscape and one portrait slot passes.
		int sw = 0;
		int sh = 0;
        for (WDPhoto p : this.slots) {
            // Get source
            WDPage sr = null;
            SlotRelation relation = p.slotRelation;
            if (relation == SlotRelation.WDSlotRelationFromTypeMergeFrom) {
                sr = sourcePage;
            } else if (relation == SlotRelation.WDSlotRelationFromTypeMergeTo) {
                sr = targetPage;
            }

            SizeF size = this.getPhotoSize(p, sr);
			if (size.getWidth() > 0 && size.getHeight() > 0) {
				if (size.width >= size.height) {
					sw++;
				} else {
					sh++;
				}
			}
		}
        for (LayoutTemplate t : ct) {
            int w = 0;
            int h = 0;
            ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> tss = t.getPhotoSlots(this.targetPage.getLayoutMode());
            if (tss != null) {
				for (com.zalrolix.wrenda.mode.PhotoSlot ts : tss) {
					if (ts.width >= ts.height) {
						w++;
					} else {
						h++;
					}
				}
			}
			if (w >= sw && h >= sh) {
				candidates.add(t);
			}
		}

		return candidates.size() > 0 ? candidates : ct;
	}

	// Check merge near uniform slots
	private boolean mergeUniformSlots() {
		// Becomes true only once a second photo shows the same origin as the first, and false at
		// the first differing origin, so zero or one photo never counts as uniform. Example:
		// [source, source] gives true, [source, target] false.
		boolean flag = false;
		SlotRelation previous = SlotRelation.WDSlotRelationFromTypeDefault;
        for (WDPhoto p : this.slots) {
            SlotRelation current = p.slotRelation;
            if (previous == SlotRelation.WDSlotRelationFromTypeDefault) {
                previous = current;
                // Are all photos used to fill either source or target
            } else if (previous != current) {
                flag = false;
                break;
            } else {
                flag = true;
            }
        }

		if (flag) {
			// This is to make these pages using the same pattern
			switch (previous) {
			case WDSlotRelationFromTypeMergeFrom:

				// All photos come from the source page: the target takes the source's template and
				// receives copies of the photos under their unchanged slot names, which name slots
				// of that same template.
				this.targetPage.applyTemplate(this.sourcePage.getTemplate());
				this.targetPage.clearSlotLayouts();

				// Fetch photos
				this.targetPage.clearPhotos();

                for (WDPhoto p : this.slots) {
                    WDPhoto clone = p.copy();
                    String slot = p.getSlot();
                    clone.setSlot(slot);
                    this.targetPage.addPhotoToPage(clone);
                }
				break;

			case WDSlotRelationFromTypeMergeTo:
				// Nothing to do here
				break;

			default:
				break;
			}
		}

		return flag;
	}

	// Get photo size
	private SizeF getPhotoSize(WDPhoto p, WDPage page) {
        // Reads the image size of the photo's slot; any exception, including a null photo or slot,
        // leaves both at -1. A rotation within 0.01 rad of π/2 or 3π/2 swaps width and height,
        // e.g. 4000 × 3000 turned a quarter becomes 3000 × 4000. Unknown sizes return 0 × 0, which
        // callers treat as having no orientation.
        float w = -1;
        float h = -1;
        try {
            w = p.findSlot().getImageWidth();
            h = p.findSlot().getImageHeight();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		boolean r = false;
		if (w > 0 && h > 0) {
			// Already set
		} else {
			w = h = -1;
		}
		if (p != null) {
            PhotoEditHelperBase.ImageMeta meta = p.getImageMeta();
			if (meta != null) {
                double rotation = meta.rotation;
				if (Math.abs(rotation - Math.PI * 0.5) < 0.01f ||
						Math.abs(rotation - Math.PI * 1.5) < 0.01f) {
					r = true;
				}
			}
		}
		if (w != -1 && h != -1) {
			if (r) {
				return new SizeF(h, w);
			} else {
				return new SizeF(w, h);
			}
		}
		return new SizeF(0, 0);
	}

	// Apply current merge result to the target page
	public void applyMerge() {
		// Needs a matchForMerge that ran a candidate search, since it reads bestResult and slots.
		// Replaces the target page's template and photos, then places a copy of each merged photo
		// in the candidate slot paired with its old slot and origin; a photo whose slot was not
		// paired gets a null slot name.
		this.targetPage.applyTemplate(this.bestResult.template);

		this.targetPage.clearSlotLayouts();

		// Clear page
		this.targetPage.clearPhotos();

		// Find out template mapping
		ArrayList<WDPhoto> clones = new ArrayList<>();
        for (WDPhoto p : this.slots) {
            String slot = p.getSlot();
            SlotRelation relation = p.slotRelation;
            String t = this.bestResult.findPairedName(slot, relation);
            // Reset on the stored photo before copying, so the copy placed on the page carries the
            // default relation.
            p.slotRelation = SlotRelation.WDSlotRelationFromTypeDefault;

            WDPhoto clone = p.copy();
            clone.setSlot(t);
            clones.add(clone);
        }

		// Put photos into current page
        for (WDPhoto p : clones) {

            // Edit info is initialised only when the new slot resolves, using that slot's item id
            // and image size; the photo is added either way.
            p.setUseFaceInfo(true);
            if (p.findSlot() != null) {
                this.targetPage.initEditInfo(p.slot, p,
                        new PhotoEditHelperBase.ImageSource(p.findSlot() == null ? "" : p.findSlot().getItemId(),
                                p.findSlot().getImageWidth(),
                                p.findSlot().getImageHeight()),
                        true,
                        false);
            }
			this.targetPage.addPhotoToPage(p);
		}
	}

	// Handle merge result
	private MatchResult buildMergeResult(LayoutTemplate candidate) {
		// ************************ Generate pairs

		ArrayList<MergeSlot> slotsMerges = new ArrayList<>();
		// Lists every slot of both pages tagged with its page; each photo slot's relation is then
		// found by looking it up there, source page first, and stays default when no page slot
		// matches.
		MergeSlot s;
		ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> merges = this.sourcePage.getPhotoSlotList();
		if (merges != null) {
            for (com.zalrolix.wrenda.mode.PhotoSlot t : merges) {
                s = new MergeSlot();
                s.template = t;
                s.slotRelation = SlotRelation.WDSlotRelationFromTypeMergeFrom;
                slotsMerges.add(s);
            }
        }

		ArrayList<MergeSlot> slotsCommons = new ArrayList<>();
        ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> commons = this.targetPage.getPhotoSlotList();
        if (commons != null) {
            for (com.zalrolix.wrenda.mode.PhotoSlot t : commons) {
                s = new MergeSlot();
                s.template = t;
                s.slotRelation = SlotRelation.WDSlotRelationFromTypeMergeTo;
                slotsCommons.add(s);
            }
        }

		MatchResult result = new MatchResult();
		result.mode = MatchMode.WDTemplateMatchModeMerge;
		result.template = candidate;
		result.sourceTemplates = this.sourcePage.getPhotoSlotList();
		result.targetTemplates = this.targetPage.getPhotoSlotList();

		// ************************ Pairing using algorithm
		// Remaining slots
        ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> ts = (ArrayList<com.zalrolix.wrenda.mode.PhotoSlot>) candidate.getPhotoSlots(this.targetPage.getLayoutMode())
                .clone();

		// Photo slots closest to an orientation-compatible slot choose first; each one with a
		// template then takes the nearest remaining slot of matching orientation, falling back to
		// all remaining slots when none matches, and that slot leaves the pool.
		ArrayList<MergeSlot> sorts = this.sortSlotsByDistance(this.photoSlots, ts);

        for (MergeSlot s1 : sorts) {
            float bestScore = Float.MAX_VALUE;
            com.zalrolix.wrenda.mode.PhotoSlot bestT = null;

            // Merge record
            SlotRelation relation = SlotRelation.WDSlotRelationFromTypeDefault;
            for (MergeSlot s2 : slotsMerges) {
                if (s2.matches(s1)) {
                    relation = SlotRelation.WDSlotRelationFromTypeMergeFrom;
                    break;
                }
            }
            if (relation == SlotRelation.WDSlotRelationFromTypeDefault) {
                for (MergeSlot s2 : slotsCommons) {
                    if (s2.matches(s1)) {
                        relation = SlotRelation.WDSlotRelationFromTypeMergeTo;
                        break;
                    }
                }
            }

            // A photo slot not found on its page gets no pair, so its photo ends up with a null
            // slot in applyMerge.
            if (s1.template == null) {
                continue;
            }
            ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> ks = this.getNearbyTemplates(ts, s1.template);
            for (com.zalrolix.wrenda.mode.PhotoSlot t : ks) {
                float distance = s1.template.distanceTo(t);
                if (distance < bestScore) {
                    bestScore = distance;
                    bestT = t;
                }
            }

            result.addPair(new SlotPair(s1.template, bestT, bestScore, relation));
            ts.remove(bestT);
        }

		return result;
	}

	// Sort photo slots
	private ArrayList<MergeSlot> sortSlotsByDistance(ArrayList<MergeSlot> slotList,
                                                     ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> templates) {
		// Sorts a copy ascending by each slot's smallest distance to an orientation-compatible
		// template; a null template keeps Float.MAX_VALUE and sorts after the rest. Distances are
		// recomputed on every comparison.
		ArrayList<MergeSlot> sts = new ArrayList<>();
		sts.addAll(slotList);

		Collections.sort(sts, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return this.compareSlots((MergeSlot) lhs, (MergeSlot) rhs);
			}

			public int compareSlots(MergeSlot t1, MergeSlot t2) {
				ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> ks1 = TemplateMatcher.this.getNearbyTemplates(templates,
						t1.template);
				ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> ks2 = TemplateMatcher.this.getNearbyTemplates(templates,
						t2.template);
				float min1 = Float.MAX_VALUE;
				float min2 = Float.MAX_VALUE;
				if (t1.template != null) {
                    for (com.zalrolix.wrenda.mode.PhotoSlot kt : ks1) {
                        float distance = t1.template.distanceTo(kt);
                        if (distance < min1) {
                            min1 = distance;
                        }
                    }
				}
				if (t2.template != null) {
                    for (com.zalrolix.wrenda.mode.PhotoSlot kt : ks2) {
                        float distance = t2.template.distanceTo(kt);
                        if (distance < min2) {
                            min2 = distance;
                        }
                    }
				}
				if (min1 == min2) {
					return 0;
				} else {
					return min1 < min2 ? -1 : 1;
				}
			}
		});
		return sts;
	}

	// Sort template slots
	private ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> sortTemplatesByDistance(ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> templates,
                                                                    ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> candidates) {
        // Remove-mode counterpart of sortSlotsByDistance, ordering a copy of the slots by their
        // smallest distance to an orientation-compatible candidate.
        ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> ts = new ArrayList<>();
		ts.addAll(templates);

		Collections.sort(ts, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return this.compareTemplates((com.zalrolix.wrenda.mode.PhotoSlot) lhs, (com.zalrolix.wrenda.mode.PhotoSlot) rhs);
			}

			public int compareTemplates(com.zalrolix.wrenda.mode.PhotoSlot t1, com.zalrolix.wrenda.mode.PhotoSlot t2) {
                ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> ks1 = TemplateMatcher.this.getNearbyTemplates(candidates, t1);
                ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> ks2 = TemplateMatcher.this.getNearbyTemplates(candidates, t2);
                float min1 = Float.MAX_VALUE;
                float min2 = Float.MAX_VALUE;
                for (com.zalrolix.wrenda.mode.PhotoSlot kt : ks1) {
                    float distance = t1.distanceTo(kt);
                    if (distance < min1) {
                        min1 = distance;
                    }
                }
                for (com.zalrolix.wrenda.mode.PhotoSlot kt : ks2) {
                    float distance = t2.distanceTo(kt);
                    if (distance < min2) {
                        min2 = distance;
                    }
                }
                if (min1 == min2) {
                    return 0;
                } else {
					return (min1 < min2) ? -1 : 1;
				}
			}
		});
		return ts;
	}

	private ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> getNearbyTemplates(ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> candidates,
                                                               com.zalrolix.wrenda.mode.PhotoSlot template) {
        // The slot's page is found by list membership, source first; in remove mode both lists are
        // the same page's. The photo in that slot gives the displayed size; a slot on neither
        // page, or a null photo, gives 0 × 0 and so no filtering.
        ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> sts = this.sourcePage.getPhotoSlotList();
        ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> cts = this.targetPage.getPhotoSlotList();
		WDPage mp = null;
		if (sts != null && sts.contains(template)) {
			mp = this.sourcePage;
		} else if (cts != null && cts.contains(template)) {
			mp = this.targetPage;
		}
		SizeF s = new SizeF(0, 0);
		if (mp != null) {
            WDPhoto p = mp.findPhotoBySlot(template.title);
            s = this.getPhotoSize(p, mp);
        }
		// Filter candidates using photo ratio
		return this.filterByOrientation(candidates, s);
	}

	/**
	 * Keeps candidates with the photo's orientation, squares counting as landscape on both sides.
	 * Returns the input list itself when the size is 0 × 0 or nothing matches, so a non-empty
	 * input always yields a non-empty list. Example: a 3000 × 4000 photo against slots 2 × 1, 3 ×
	 * 2 and 2 × 3 keeps only 2 × 3.
	 */
	private ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> filterByOrientation(ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> candidates, SizeF size) {
        ArrayList<com.zalrolix.wrenda.mode.PhotoSlot> results = new ArrayList<>();
		// Return original results
		if (size.getWidth() <= 0 && size.getHeight() <= 0) {
			return candidates;
		}
        for (com.zalrolix.wrenda.mode.PhotoSlot ks : candidates) {
            if (size.getWidth() >= size.getHeight() && ks.width >= ks.height) {
                results.add(ks);
            } else if (size.getWidth() < size.getHeight() && ks.width < ks.height) {
                results.add(ks);
            }
        }
		if (results.size() > 0) {
			return results;
		}
		// Or return default values
		return candidates;
	}
}

/*
 * Places each parsed node into the document tree, choosing its parent from two tag tables.
 * tagFlags gives each tag id a row of groupTags plus scope bits, and a row lists the tag ids that
 * a parent with that row may hold directly. insertNode records the node in pendingNode and its id
 * in currentTag, then runs dispatchInsert in a strict pass and, if that returns null, in a relaxed
 * pass. dispatchInsert appends directly when allowed, applies special per-tag rules, and otherwise
 * climbs the ancestors, asking applyImpliedTag for a chain of synthetic wrapper elements. The
 * headSeen, bodySeen, formatOpen and templateOpen flags persist across calls, so later occurrences
 * of some of those tags are merged, redirected or refused.
 */
package ice.pilots.html4;

class HtmlTreeBuilder {

    private DDocument document;
    /**
     * Once set, every later insertNode call returns this node without inserting anything.
     */
    DNode resultNode;
    private int currentTag = 0;
    /**
     * The node being placed, possibly already wrapped in synthetic elements. applyImpliedTag sets
     * it to null when it has attached the node itself, and callers then skip appending it.
     */
    private DNode pendingNode;
    private boolean headSeen;
    private boolean bodySeen;
    private boolean formatOpen;
    private boolean templateOpen;
    private DMapElement currentMap;
    /**
     * Tag ids already tried as implied wrappers during one ancestor climb. It is reset before each
     * climb and shared by the nested applyImpliedTag calls, so cycles in groupTags come to an end.
     */
    private boolean[] visited;
    /**
     * True in the first pass. The relaxed pass lets the climb go past ancestors that carry both
     * scope bits, and lets id 87 be tried as an implied wrapper despite its FLAG_NO_IMPLIED bit.
     */
    private boolean strictPass = true;
    private static final int BYTE_MASK = 255;
    private static final int FLAG_SCOPE_END = 1024;
    private static final int FLAG_SCOPE = 256;
    private static final int FLAG_NO_IMPLIED = 512;

    // Per tag id: the low byte selects the row of groupTags, the higher bits are FLAG_* values.
    private static final int[] tagFlags = {
        26, 1797, 769, 769, 771, 775, 512, 1793, 512, 512, 769, 769, 1796, 2, 512, 785, 769,
        1796, 769, 1793, 512, 532, 516, 772, 769, 1802, 1796, 1801, 1, 769, 784, 1793, 1803,
        512, 793, 1793, 1793, 1793, 1793, 1793, 1793, 22, 512, 24, 1793, 772, 512, 512, 772,
        512, 769, 780, 769, 516, 512, 1798, 778, 512, 795, 795, 775, 1802, 782, 527, 513, 512,
        776, 769, 769, 769, 791, 781, 1793, 1793, 769, 1793, 791, 769, 769, 786, 19, 516, 783,
        531, 516, 531, 783, 533, 1793, 1793, 1802, 1793, 0
    };
    /**
     * Rows of tag ids, selected by the low byte of tagFlags. For example, flags 1797 = 1024 + 512
     * + 256 + 5 select row 5 and carry all three FLAG bits, while 769 = 512 + 256 + 1 selects row
     * 1 with FLAG_SCOPE and FLAG_NO_IMPLIED.
     */
    private static final int[][] groupTags =
    			{
                /* 0x00 */   {
                },
                /* 0x01 */   {
                		92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 47, 50, 51, 55,
                		60, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91
                },
                /* 0x02 */   {
                		92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 23, 24, 25, 26, 27, 29, 30, 31,
                		32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 48, 49, 50, 51, 55, 56, 58, 59, 60, 61,
                		64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91
                },
                /* 0x03 */   {
                		92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 47, 50, 51, 55,
                		60, 64, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91
                },
                /* 0x04 */   {
                		92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31,
                		32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61,
                		64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 82, 88, 89, 90, 91
                },
                /* 0x05 */   {
                		92, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 47, 50, 51, 55,
                		60, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91
                },
                /* 0x06 */   {
                		4, 6, 12, 17, 25, 26, 27, 30, 32, 35, 36, 37, 38, 39, 40, 42, 49, 56, 58, 59, 61, 64, 66, 79, 90
                },
                /* 0x07 */   {
                		92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31,
                		32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61,
                		64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91
                },
                /* 0x08 */   {
                		92, 1, 2, 3, 7, 10, 14, 15, 18, 19, 24, 29, 44, 45, 46, 47, 50, 51, 55, 67, 68, 69, 70, 71, 73, 74, 75, 82, 88, 89, 91
                },
                /* 0x09 */   {
                		22, 28
                },
                /* 0x0A */   {
                		25, 53, 56, 61, 90, 79, 1, 73, 92, 14, 31
                },
                /* 0x0B */   {
                		92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31,
                		35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64,
                		66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91
                },
                /* 0x0C */   {
                		92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 47, 50, 55,
                		60, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91
                },
                /* 0x0D */   {
                		62, 63, 70
                },
                /* 0x0E */   {
                		63
                },
                /* 0x0F */   {
                		92
                },
                /* 0x10 */   {
                		92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30,
                		31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 52, 55, 56, 58,
                		59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91
                },
                /* 0x11 */   {
                		92, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 17, 18, 19, 24, 25, 26, 27, 29, 31, 35, 36,
                		37, 38, 39, 40, 42, 44, 46, 50, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 72,
                		73, 74, 75, 77, 78, 79, 88, 89, 90, 91
                },
                /* 0x12 */   {
                		16, 20, 21, 70, 80, 83, 85
                },
                /* 0x13 */   {
                		70, 76, 87
                },
                /* 0x14 */   {
                		20
                },
                /* 0x15 */   {
                		70, 76, 81, 84
                },
                /* 0x16 */   {
                		8, 49, 54, 57, 60, 70, 76, 86
                },
                /* 0x17 */   {
                		92
                },
                /* 0x18 */   {
                		13, 34, 41,	58,	70
                },
                /* 0x19 */   {
                		33, 34, 58
                },
                /* 0x1A */   {
                		43
                },
                /* 0x1B */   {
                		92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32,
                		35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64,
                		66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 82, 88, 89, 90, 91
                }
        };

    /**
     * Returns true when a tag with id target can hold currentTag, either directly or through a
     * chain of implied tags, wrapping pendingNode in one synthetic element per link. It recurses
     * on each candidate first, so wrappers are added innermost first as the recursion unwinds. If
     * target T lists A, A lists B and B lists currentTag, pendingNode becomes A(B(node)) and the
     * caller appends that under T.
     */
    private final boolean applyImpliedTag(int target) {
        int flags = tagFlags[target];
        // A tag with no row and no flags can hold nothing, so it is marked as visited and fails at
        // once.
        if (flags == 0) {
            visited[target] = true;
            return false;
        }
        int[] related = groupTags[flags & BYTE_MASK];
        int i;
        for (i = 0; i < related.length; i++) {
            if (related[i] == currentTag) {
                return true;
            }
        }
        // Marked before recursing, so a candidate chain never loops back through target.
        visited[target] = true;
        // The loop also ends once pendingNode is null, which means a nested call has already
        // attached the node.
        for(i = 0; i < related.length && pendingNode != null; ++i) {
            int idx = related[i];
            // Candidates flagged FLAG_NO_IMPLIED are skipped, except id 87 in the relaxed pass.
            boolean blocked = strictPass || idx != 87;
            if (!visited[idx] && (!blocked || (tagFlags[idx] & FLAG_NO_IMPLIED) == 0) && applyImpliedTag(idx)) {
                if (pendingNode == null) {
                    return true;
                }
                // For id 41, the first use wraps normally and sets headSeen. After that, the node
                // goes straight into the document's existing head, or into a new synthetic 41
                // element appended to the document element, and pendingNode is cleared.
                if (idx == 41) {
                    if (headSeen) {
                    	DNode head;
                    	if ((head = document.getHead()) != null) {
                    		head.appendNode(pendingNode);
                    		pendingNode = null;
                    	}
                    	else {
	                        DElement headElement = document.newElement(idx);
	                        document.getDocumentDElement().appendNode(headElement);
	                        headElement.setSynthetic(true);
	                        headElement.appendNode(pendingNode);
	                        pendingNode = null;
                    	}
                        return true;
                    }
                    headSeen = true;
                } else if (idx == 13) {
                    // Ids 13 and 43 may be implied only once each; a second attempt makes the
                    // whole search fail instead of moving on to the next candidate.
                    if (bodySeen) {
                        return false;
                    }
                    bodySeen = true;
                } else if (idx == 43) {
                    if (formatOpen) {
                        return false;
                    }
                    formatOpen = true;
                }
                DElement wrapper = document.newElement(idx);
                wrapper.setSynthetic(true);
                wrapper.appendNode(pendingNode);
                pendingNode = wrapper;
                return true;
            }
        }
        return false;
    }

    /**
     * Usually returns the new insertion point. That is the inserted node when its row is non-zero
     * and its parent otherwise, the unchanged parent when the node is dropped or merged, or null
     * when the node cannot be placed in this pass.
     */
    private DNode dispatchInsert(DNode parent, DNode node) {
        int parentId = parent.getNameId();
        // A second 43 is not attached, and the insertion point stays at parent.
        if (currentTag == 43) {
            if (formatOpen) {
                return parent;
            }
            formatOpen = true;
        }
        if (parentId == 43 && bodySeen && currentTag == 14) {
            parent.doc.getDocumentBody().appendNode(node);
            return node;
        }
        // A repeated 13 is merged: its attributes are copied onto the existing body, or, if the
        // document has no body element, it is appended to the document element.
        if (currentTag == 13) {
            if (bodySeen) {
                DElement bodyEl = document.getDocumentBody();
                if (node != null) {
                    if (bodyEl != null) {
                        bodyEl.copyAttributesFrom((DElement) node);
                        return parent;
                    }
                    document.getDocumentDElement().appendNode(node);
                    return node;
                }
                return null;
            }
            bodySeen = true;
        }
        // Nodes under a 59 parent are not attached at all, and neither are nodes under a 58 parent
        // unless they are 33 or 34.
        if (parentId == 59) {
            return parent;
        }
        if (parentId == 58 && currentTag != 33 && currentTag != 34) {
            return parent;
        }
        // Ids beyond the tables skip every rule and take the plain append at the end.
        if (parentId < tagFlags.length && currentTag < tagFlags.length) {
            int pFlags = tagFlags[parentId];
            if (pFlags >= 0) {
                // Direct case: currentTag appears in the parent's row.
                for (int i : groupTags[pFlags & BYTE_MASK]) {
                    if (i == currentTag) {
                        if (currentTag == 41) {
                            // When a head is already present, a repeated 41 is not attached and
                            // the existing head becomes the insertion point.
                            if (headSeen) {
                                return parent.doc.getHead();
                            }
                            headSeen = true;
                        } else if (currentTag == 86) {
                            templateOpen = true;
                        }
                        parent.appendNode(pendingNode);
                        int nFlags = tagFlags[node.getNameId()];
                        if ((nFlags & BYTE_MASK) != 0) {
                            return node;
                        }
                        return node.getParentDNode();
                    }
                }
            }
            // A 92 node is a DTextNode; when hasSingleSpace is true and the parent cannot take it
            // directly, it is dropped.
            if (currentTag == 92) {
                if (((DTextNode) node).hasSingleSpace()) {
                    return parent;
                }
            } else if (currentTag == 41) {
                if (headSeen) {
                    return null;
                }
                headSeen = true;
            }
            // An 86 arriving after templateOpen is set freezes the builder: resultNode becomes
            // parent, and insertNode returns it from then on.
            if (currentTag == 86 && templateOpen) {
                resultNode = parent;
                return resultNode;
            }
            // The latest 55 node is remembered, so that a later 6 outside a 55 parent is moved
            // into it.
            if (currentTag == 55) {
                currentMap = (DMapElement) node;
            } else if (currentTag == 6 && parentId != 55 && currentMap != null) {
                currentMap.appendNode(node);
                return parent;
            }
            // Climbs from parent towards the root; at each step parentId holds the current
            // ancestor's id.
            visited = new boolean[tagFlags.length];
            DNode ancestor = parent;
            boolean running = true;
            while(running) {
                if (parentId == 43 && bodySeen && document.getDocumentBody() != null && applyImpliedTag(13)) {
                    return document.getDocumentBody().appendNode(pendingNode);
                }
                int idFlags = tagFlags[parentId] & BYTE_MASK;
                boolean appended;
                DElement wrapper;
                // Row 10 parents: an empty one receives the node inside a new synthetic 53
                // element, unless the node is itself a 53. Text arriving when the parent already
                // has children is retried against the grandparent.
                if (idFlags == 10) {
                    if (currentTag == 64) {
                        ancestor.appendNode(node);
                        return node;
                    }
                    if (currentTag != 53 && !ancestor.hasChildNodes()) {
                        if (currentTag == 64) {
                            return ancestor.appendNode(node);
                        }
                        wrapper = document.newElement(53);
                        ancestor.appendNode(wrapper);
                        wrapper.setSynthetic(true);
                        wrapper.appendNode(node);
                        return node;
                    }
                    if (node instanceof DTextNode) {
                        return dispatchInsert((DNode) ancestor.getParentNode(), node);
                    }
                } else if (parentId == 7 && (currentTag == 64 || currentTag == 27 || currentTag == 25)) {
                    ancestor.appendNode(node);
                    return node;
                } else if (parentId == 1 && (currentTag == 64 || currentTag == 17 || currentTag == 26)) {
                    ancestor.appendChild(node);
                    return node;
                } else if (currentTag == 53 && parentId != 53 && parentId != 31) {
                    if (parentId == 64) {
                    	DNode p = ancestor.getParentDNode();
                        while (p != null) {
                        	if (p.getNameId() == 53) {
                            	   p.getParentDNode().appendChild(node);
                                return node;
                            }
                            p = p.getParentDNode();
                        }
                    }
                    DNode parent2;
                    for (DNode current = ancestor; current != null; current = parent2) {
                        parent2 = current.getParentDNode();
                        if (parent2 != null) {
                            int parent2Id = parent2.getNameId();
                            if (parent2Id == 53) {
                                if (((DElement) parent2).getSynthetic()) {
                                    ((DElement) parent2).setSynthetic(false);
                                } else {
                                    parent2.unlinkChild(current);
                                    pendingNode.appendNode(current);
                                    parent2.getParentDNode().appendNode(pendingNode);
                                }
                                return parent;
                            }
                            // parentId follows each ancestor id seen, so after a fruitless search
                            // it holds the id of the topmost ancestor reached.
                            parentId = parent2Id;
                        }
                    }
                    // With no 53 ancestor, and unless that id is 90, the node goes into a new
                    // synthetic 90 element with a left margin under the current ancestor.
                    if (parentId != 90) {
                        DElement wrapperDiv = document.newElement(90);
                        wrapperDiv.setAttribute("style", "margin-left: 13px");
                        ancestor.appendNode(wrapperDiv);
                        wrapperDiv.setSynthetic(true);
                        wrapperDiv.appendNode(node);
                        return node;
                    }
                } else if (parentId == 31) {
                    if (currentTag == 90 || currentTag == 64 || currentTag == 17 || currentTag == 27 || currentTag == 42 || currentTag == 53) {
                        ancestor.appendNode(node);
                        return node;
                    }
                } else if (parentId == 73) {
                    if (currentTag == 79) {
                        ancestor.appendNode(node);
                        return node;
                    }
                } else if (currentTag == 53 && parentId == 53) {
                    ancestor.getParentDNode().appendNode(pendingNode);
                    return node;
                }
                // No special rule applied, so this looks for an implied wrapper chain under the
                // ancestor; pendingNode is appended only if applyImpliedTag has not already
                // attached it.
                appended = applyImpliedTag(parentId);
                if (appended) {
                    if (pendingNode != null) {
                        ancestor.appendNode(pendingNode);
                    }
                    int nFlags2 = tagFlags[node.getNameId()];
                    if ((nFlags2 & BYTE_MASK) != 0) {
                        return node;
                    }
                    return node.getParentDNode();
                }
                if (ancestor == null) {
                    return null;
                }
                int aFlags = tagFlags[parentId];
                // A FLAG_SCOPE ancestor stops the climb in the strict pass; the relaxed pass goes
                // past it only if it also carries FLAG_SCOPE_END.
                if ((aFlags & FLAG_SCOPE) != 0) {
                    if (strictPass) {
                        return null;
                    }
                    if ((aFlags & FLAG_SCOPE_END) == 0) {
                        return null;
                    }
                }
                // Text never climbs beyond the first ancestor it tries.
                if (currentTag == 92) {
                    return null;
                }
                ancestor = ancestor.getParentDNode();
                if (ancestor == null) {
                    running = false;
                } else {
                    parentId = ancestor.getNameId();
                }
            }
            return null;
        }
        parent.appendNode(node);
        if (currentTag == 92) {
            return parent;
        }
        return node;
    }

    /**
     * Entry point for each node. Both passes start from the same anchor and share state, so flags
     * set during a failed strict pass stay set for the relaxed one. If both passes fail and the
     * anchor is 79, 87 or 80, the node is inserted before the nearest 79 ancestor in that
     * ancestor's parent, and the anchor is returned as the insertion point.
     */
    DNode insertNode(DNode anchor, DNode node) {
        if (resultNode != null) {
            return resultNode;
        }
        pendingNode = node;
        currentTag = node.getNameId();
        strictPass = true;
        DNode result = dispatchInsert(anchor, node);
        if (result == null) {
            strictPass = false;
            result = dispatchInsert(anchor, node);
            if (result == null) {
                int anchorTag = anchor.getNameId();
                if (anchorTag == 79 || anchorTag == 87 || anchorTag == 80) {
                    DNode bodyNode = anchor;
                    while (bodyNode != null && bodyNode.getNameId() != 79) {
                        bodyNode = bodyNode.getParentDNode();
                    }
                    DNode fallback = bodyNode.getParentDNode();
                    if (fallback != null) {
                        fallback.insertBefore(node, bodyNode);
                    }
                }
            }
            if (result == null) {
                return anchor;
            }
        }
        return result;
    }

    /**
     * Returns true for scope types 59 and 58, and for node id 45 under type 60. Otherwise the
     * answer comes from the flags: FLAG_SCOPE_END gives true, FLAG_SCOPE alone gives false, and
     * neither bit gives true. Ids beyond the table give false.
     */
    boolean isInScope(DNode node, int scopeType) {
        int id = node.getNameId();
        switch (scopeType) {
            case 59:
                return true;
            case 58:
                return true;
            case 60:
                if (id == 45) {
                    return true;
                }
                break;
        }
        if (id >= tagFlags.length) {
            return false;
        }
        int flags = tagFlags[id];
        if ((flags & FLAG_SCOPE_END) != 0) {
            return true;
        }
        if ((flags & FLAG_SCOPE) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Ids 7 and 31 pair only with each other; every other element gives false.
     */
    boolean isComplementaryPair(DElement e, int currentId) {
        switch (e.nameId) {
            case 7:
                return currentId == 31;
            case 31:
                return currentId == 7;
            default:
                return false;
        }
    }

    /**
     * True when node has children. Otherwise it climbs while each node is its parent's first
     * child, and returns false if that chain, node included, contains a 64, 26 or 81.
     */
    boolean isBlankPrefix(DNode node) {
        if (node.getFirstChild() != null) {
            return true;
        }
        DNode current = node;
        while (current != null) {
            int nid = current.getNameId();
            if (nid == 64) {
                return false;
            }
            if (nid == 26) {
                return false;
            }
            if (nid == 81) {
                return false;
            }
            DNode parent = current.getParentDNode();
            if (parent == null || (parent != null && parent.getFirstChild() != current)) {
                break;
            }
            current = parent;
        }
        return true;
    }

    HtmlTreeBuilder(DDocument doc) {
        document = doc;
    }
}

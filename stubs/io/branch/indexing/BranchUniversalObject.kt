// Stand-in for Branch's content item (its servers can't be reached).
package io.branch.indexing

class BranchUniversalObject {
    fun setCanonicalIdentifier(identifier: String) = this
    fun setCanonicalUrl(url: String) = this
}

// Stand-in for Branch's content item (its servers can't be reached).
package io.branch.indexing

data class BranchUniversalObject(private var identifier: String = "", private var url: String = "") {
    fun setCanonicalIdentifier(identifier: String) = apply { this.identifier = identifier }
    fun setCanonicalUrl(url: String) = apply { this.url = url }
}

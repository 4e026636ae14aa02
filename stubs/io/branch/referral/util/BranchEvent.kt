// Stand-in for Branch's event (its servers can't be reached): logs it.
package io.branch.referral.util

import android.content.Context
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch

class BranchEvent(private val name: String?) {
    private var description: String? = null
    fun setDescription(description: String?) = apply { this.description = description }
    fun addContentItems(items: List<BranchUniversalObject>) = this
    fun logEvent(context: Context) = Branch.log("event $name: $description")
}

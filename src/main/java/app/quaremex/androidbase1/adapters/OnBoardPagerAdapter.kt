/*
 * Fragment pager adapter with a fixed page count that builds each page by calling getFragment.
 * Only the current fragment is moved to the resumed state.
 */
package app.quaremex.androidbase1.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class OnBoardPagerAdapter(fm: FragmentManager, val size:Int, val getFragment: (Int)-> Fragment):FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){

    override fun getItem(position: Int): Fragment = getFragment(position)

    override fun getCount() = size
}

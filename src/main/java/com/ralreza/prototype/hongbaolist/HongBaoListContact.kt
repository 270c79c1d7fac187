/*
 * Pairs a View and a Presenter for the list screen: the presenter's three requests take Int ids
 * and each return an Int, while each of the View's three callbacks receives a nullable result next
 * to a nullable exception.
 */
package com.ralreza.prototype.hongbaolist

import com.ralreza.prototype.BasePresenter
import com.ralreza.prototype.BaseView
import com.ralreza.prototype.data.proto.HongBaoProto

interface HongBaoListContact {

    interface View : BaseView<Presenter> {

        fun onGetList(append: Boolean, hongBaoList: List<HongBaoProto.HongBao>?, exception: Exception?)

        fun onGetLeastHongBao(hongbao: HongBaoProto.HongBao?, exception: Exception?)

        fun onQiangResult(response: HongBaoProto.QiangHongBaoResponse?, exception: Exception?)
    }

    interface Presenter : BasePresenter<View> {

        fun getList(groupId: Int, refresh: Boolean): Int

        fun getLeast(groupId: Int, leastId: Int): Int

        fun qiang(hongbaoId: Int): Int
    }
}

/*
 * Marker interface for screens; it declares no members of its own.
 */
package com.ralreza.prototype

interface BaseView<P>

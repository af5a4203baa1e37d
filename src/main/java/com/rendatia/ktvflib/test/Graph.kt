/*
 * Vertex and edge nodes form an alternating doubly linked chain, each holding its data and mutable
 * links to its neighbours. The link helpers splice one middle node between two neighbours.
 */
package com.rendatia.ktvflib.test

class Graph {
    data class Edge<V, E>(val data: E?, var prevVertex: Vertex<V, E>? = null, var nextVertex: Vertex<V, E>? = null)

    data class Vertex<V, E>(val data: V, var prevEdge: Edge<V, E>? = null, var nextEdge: Edge<V, E>? = null)

    companion object {
        /**
         * Both helpers overwrite the existing links without clearing the old neighbours' back
         * links.
         */
        fun <V,E> link(v1: Vertex<V, E>, e: Edge<V, E>, v2: Vertex<V, E>) {
            v1.nextEdge = e
            e.prevVertex = v1
            e.nextVertex = v2
            v2.prevEdge = e
        }

        fun <V,E> link(e1: Edge<V, E>, v: Vertex<V, E>, e2: Edge<V, E>) {
            e1.nextVertex = v
            v.prevEdge = e1
            v.nextEdge = e2
            e2.prevVertex = v
        }
    }
}

/*
 * Roots the sealed hierarchy of configuration syntax nodes, each carrying a source location
 * through Located.
 */
package xdcl.data.ast

import xdcl.text.Located

sealed interface ConfigNode : Located

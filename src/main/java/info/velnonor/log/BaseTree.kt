/*
 * Abstract tree that includes method names in tags by default.
 */
package info.velnonor.log

abstract class BaseTree(showMethodName: Boolean = true) : BaseDebugTree(showMethodName)

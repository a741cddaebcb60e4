/*
 * Routes log calls to a set of named loggers held in one shared map, filtering each call twice.
 * The first check is against a cached minimum level, so nothing is formatted when no logger would
 * accept it. The second check is against each logger's own config. Loggers are added with plant
 * and removed with uproot, and both keep the cached level in step with the map. Format-string
 * overloads build the message once with String.format and hand the same text to every qualifying
 * logger, while callback overloads build the text only after the level check passes.
 */
package com.brirotro.sdk.log

import com.brirotro.sdk.log.LogLevel.Level
import java.util.concurrent.ConcurrentHashMap

class Logs {
    /**
     * As a companion object, this state is shared process-wide, so every caller of Logs sees the
     * same loggers and level.
     */
    companion object LogDispatcher : LogLevel {

        // Lowest level accepted by any registered logger
        var level: Level = Level.E

        /**
         * Keyed by target name; a ConcurrentHashMap lets the dispatch loops iterate while plant or
         * uproot change the map without throwing ConcurrentModificationException.
         */
        val loggers = ConcurrentHashMap<String, Logger>()

        /**
         * Planting again under an existing target replaces the earlier logger in the map.
         */
        fun plant(target: String, logger: Logger) {
            loggers[target] = logger

            // This step can only lower the cached level: planting "a" at D moves level from E to
            // D, and then planting "b" at W leaves it at D.
            if (logger.config < level) {
                level = logger.config
            }
        }

        fun uproot(target: String) {
            // The removed logger is closed; an unknown target is ignored because remove returns
            // null and the safe call skips close.
            loggers.remove(target)?.close()
            // Recompute the level from the loggers that remain
            level = Level.E
            // Continuing the plant example, uprooting "a" resets level to E and this scan finds
            // "b" at W, so level ends at W; with no loggers left it stays E.
            for ((_, logger) in loggers) {
                if (logger.config < level) {
                    level = logger.config
                }
            }
        }

        /**
         * Throws NullPointerException when no logger was planted under target.
         */
        fun getTree(target: String): Logger {
            return loggers[target]!!
        }

        override fun verbose(tag: String, ex: Throwable, msg: String, vararg args: Any) {
            // Early exit: with level at E, no verbose text is formatted or dispatched at all.
            if (level <= Level.V) {
                // Formatting runs only when arguments are given, so a message such as "50% done"
                // with no args passes through unchanged instead of being parsed as a format
                // string.
                val message = if (args.isNotEmpty()) {
                    String.format(msg, *args)
                } else {
                    msg
                }

                for ((_, logger) in loggers) {
                    // The cached level only says that some logger may accept the call; each
                    // logger's config still decides, so a logger at W is skipped here while one at
                    // V receives the message.
                    if (logger.config <= Level.V) {
                        logger.logVerbose(tag, ex, message)
                    }
                }
            }
        }

        override fun verbose(tag: String, msg: String, vararg args: Any) {
            if (level <= Level.V) {
                val message = if (args.isNotEmpty()) {
                    String.format(msg, *args)
                } else {
                    msg
                }

                for ((_, logger) in loggers) {
                    if (logger.config <= Level.V) {
                        logger.logVerbose(tag, message)
                    }
                }
            }


        }

        /**
         * The callback runs at most once per call, and only after the level check passes, so
         * costly message building is skipped when no logger would print it.
         */
        fun verbose(tag: String, callback: () -> String) {
            if (level <= Level.V) {
                val msg = callback()
                for ((_, logger) in loggers) {
                    if (logger.config <= Level.V) {
                        logger.logVerbose(tag, msg)
                    }
                }
            }
        }

        /**
         * Same lazy pattern as the verbose callback overload, gated at D.
         */
        fun debug(tag: String, callback: () -> String) {
            if (level <= Level.D) {
                val msg = callback()
                for ((_, logger) in loggers) {
                    if (logger.config <= Level.D) {
                        logger.logDebug(tag, msg)
                    }
                }
            }
        }

        fun info(tag: String, callback: () -> String) {
            if (level <= Level.I) {
                val msg = callback()
                for ((_, logger) in loggers) {
                    if (logger.config <= Level.I) {
                        logger.logInfo(tag, msg)
                    }
                }
            }
        }

        /**
         * Warn overloads mirror the verbose ones, gated at W; the throwable is passed through to
         * each logger alongside the formatted text.
         */
        override fun warn(tag: String, ex: Throwable, msg: String, vararg args: Any) {
            if (level <= Level.W) {
                val message = if (args.isNotEmpty()) {
                    String.format(msg, *args)
                } else {
                    msg
                }

                for ((_, logger) in loggers) {
                    if (logger.config <= Level.W) {
                        logger.logWarn(tag, ex, message)
                    }
                }
            }
        }

        override fun warn(tag: String, msg: String, vararg args: Any) {
            if (level <= Level.W) {
                val message = if (args.isNotEmpty()) {
                    String.format(msg, *args)
                } else {
                    msg
                }

                for ((_, logger) in loggers) {
                    if (logger.config <= Level.W) {
                        logger.logWarn(tag, message)
                    }
                }
            }
        }

        fun warn(tag: String, callback: () -> String) {
            if (level <= Level.W) {
                val msg = callback()
                for ((_, logger) in loggers) {
                    if (logger.config <= Level.W) {
                        logger.logWarn(tag, msg)
                    }
                }
            }
        }

        /**
         * Debug overloads follow the same format-then-dispatch steps, gated at D.
         */
        override fun debug(tag: String, ex: Throwable, msg: String, vararg args: Any) {
            if (level <= Level.D) {
                val message = if (args.isNotEmpty()) {
                    String.format(msg, *args)
                } else {
                    msg
                }

                for ((_, logger) in loggers) {
                    if (logger.config <= Level.D) {
                        logger.logDebug(tag, ex, message)
                    }
                }
            }
        }

        override fun debug(tag: String, msg: String, vararg args: Any) {
            if (level <= Level.D) {
                val message = if (args.isNotEmpty()) {
                    String.format(msg, *args)
                } else {
                    msg
                }

                for ((_, logger) in loggers) {
                    if (logger.config <= Level.D) {
                        logger.logDebug(tag, message)
                    }
                }
            }
        }

        /**
         * Info overloads follow the same steps, gated at I.
         */
        override fun info(tag: String, ex: Throwable, msg: String, vararg args: Any) {
            if (level <= Level.I) {
                val message = if (args.isNotEmpty()) {
                    String.format(msg, *args)
                } else {
                    msg
                }

                for ((_, logger) in loggers) {
                    if (logger.config <= Level.I) {
                        logger.logInfo(tag, ex, message)
                    }
                }
            }
        }

        override fun info(tag: String, msg: String, vararg args: Any) {
            if (level <= Level.I) {
                val message = if (args.isNotEmpty()) {
                    String.format(msg, *args)
                } else {
                    msg
                }

                for ((_, logger) in loggers) {
                    if (logger.config <= Level.I) {
                        logger.logInfo(tag, message)
                    }
                }
            }
        }

        override fun error(tag: String, ex: Throwable, msg: String, vararg args: Any) {
            // As long as level is changed only by plant and uproot, it never rises above E, so
            // this gate passes for every error call.
            if (level <= Level.E) {
                val message = if (args.isNotEmpty()) {
                    String.format(msg, *args)
                } else {
                    msg
                }

                for ((_, logger) in loggers) {
                    if (logger.config <= Level.E) {
                        logger.logError(tag, ex, message)
                    }
                }
            }
        }

        override fun error(tag: String, msg: String, vararg args: Any) {
            if (level <= Level.E) {
                val message = if (args.isNotEmpty()) {
                    String.format(msg, *args)
                } else {
                    msg
                }

                for ((_, logger) in loggers) {
                    if (logger.config <= Level.E) {
                        logger.logError(tag, message)
                    }
                }
            }
        }

        /**
         * Lazy error variant; the callback still runs only when level allows E, and each logger's
         * config is checked before it receives the text.
         */
        fun error(tag: String, callback: () -> String) {
            if (level <= Level.E) {
                val msg = callback()
                for ((_, logger) in loggers) {
                    if (logger.config <= Level.E) {
                        logger.logError(tag, msg)
                    }
                }
            }
        }
    }
}

package com.brirotro.sdk.util5

import com.brirotro.sdk.log.Logs
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.StringReader

class XmlParserHelper {
    companion object {
        private val className = XmlParserHelper::class.java.simpleName
        fun getClassName(): String {
            return className
        }

        /**
         * One shared factory; being namespace aware, parser.name returns the local name without
         * its prefix.
         */
        private val parserFactory: XmlPullParserFactory = XmlPullParserFactory.newInstance().apply {
            isNamespaceAware = true
        }

        /**
         * Parse the xml string and invoke the [callback] on every start tag
         * @param text xml string to parse
         * @param callback invoked with the tag name, the event type and the parser
         */
        fun parseStringCallback(
            text: String,
            callback: (String, Int, XmlPullParser) -> Unit
        ): Boolean {
            // Each call gets its own parser, so parses never share position or state.
            val parser = parserFactory.newPullParser()
            parser.setInput(StringReader(text))
            return parseParserCallback(parser, callback)
        }

        fun parseParserCallback(
            parser: XmlPullParser,
            callback: (String, Int, XmlPullParser) -> Unit
        ): Boolean {
            try {
                // Starts from the parser's current event, so a parser that has already been
                // advanced is resumed, not rewound.
                var type = parser.eventType
                // iterate until END_DOCUMENT
                while (type != XmlPullParser.END_DOCUMENT) {
                    when (type) {
                        // Only start tags reach the callback; end tags, text and other events are
                        // skipped.
                        XmlPullParser.START_TAG -> {
                            val tag = parser.name // not null
                            callback(tag, type, parser)
                        }
                        // note: DON'T consume the parser here
                    }
                    // next() continues from wherever the callback left the parser, so events the
                    // callback consumed are never seen by this loop.
                    type = parser.next()
                }
                return true
            } catch (e: Exception) {
                Logs.error(
                    getClassName(),
                    e,
                    "parse error: [${parser.name}]"
                )
                return false
            }
        }

        /**
         * New xml parser to parse the [text]
         * and invoke the [XmlTagListener]'s [XmlTagListener.onStart] or [XmlTagListener.onEnd]
         * on tag's open or close '<' or '/>'
         *
         * @return false if some exception caught, otherwise true
         */
        @Throws(XmlPullParserException::class)
        fun parseStringListener(
            text: String,
            receiver: XmlTagListener
        ): Boolean {
            val parser = parserFactory.newPullParser()
            parser.setInput(StringReader(text))
            return parseParserListener(parser, receiver)
        }

        /**
         * Start parsing with the [parser],
         * the [receiver]'s [XmlTagListener.onStart] or [XmlTagListener.onEnd]
         * will be called on tag's open or close '<' or '/>'
         *
         * @return false if some exception caught, otherwise true
         */
        fun parseParserListener(
            parser: XmlPullParser,
            receiver: XmlTagListener
        ): Boolean {
            try {
                var type = parser.eventType
                // iterate until END_DOCUMENT
                while (type != XmlPullParser.END_DOCUMENT) {
                    when (type) {
                        XmlPullParser.START_TAG -> {
                            val tag = parser.name // not null
                            receiver.onStart(tag, parser)
                        }
                        XmlPullParser.END_TAG -> {
                            // An empty element such as <a/> yields a START_TAG followed by an
                            // END_TAG, so onEnd fires for it as well.
                            val tag = parser.name
                            receiver.onEnd(tag, parser)
                        }
                    }
                    type = parser.next()
                }
                return true
            } catch (e: Exception) {
                Logs.error(
                    getClassName(),
                    e,
                    "parse error: [${parser.name}]"
                )
                return false
            }
        }
    }

    /**
     * Exceptions thrown by onStart are caught by parseParserListener, which returns false.
     */
    interface XmlTagListener {
        @Throws(IOException::class, XmlPullParserException::class)
        fun onStart(tag: String, parser: XmlPullParser)

        fun onEnd(tag: String, parser: XmlPullParser)
    }
}

/*
 * Renders HTML unordered lists as indented bullet text for Android's Html tag-handler callback. On
 * each opening tag, the registered handlers are asked in order whether they take the tag; the
 * first that does handles it, and on success a tag-to-handler mapping is pushed on a stack. On
 * each closing tag, the stack is searched from the top for the newest mapping with the same name,
 * ignoring case. Everything from the top down to that mapping is popped, and its handler gets the
 * closing call. The tag stack and the list-nesting stack persist across calls, so one instance
 * follows the tag order of a single parse.
 */
package com.calrebex.android.text.html;

import android.text.Editable;
import android.text.Html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.XMLReader;

/**
 * Closing tags with no matching mapping on the stack are ignored, so tags no handler took produce
 * no output here.
 */
public class HtmlTagHandlerEx implements Html.TagHandler
{
    /**
     * Strategy for one family of tags; handlesTag is only asked for opening tags, while closing
     * tags go straight to the handler recorded when the tag opened.
     */
    private interface TagHandlerImpl
    {
        /**
         * Checks if this TagHandler can handle a particular tag or not
         *
         * @param opening Whether the tag is opening or closing
         * @param tag The name of the tag
         * @param tagsStack The stack of the currently 'in-use' tags
         *
         * @return True if this implementation can properly handle the tag
         */
        boolean handlesTag(boolean opening, String tag, Stack<TagHandlerMapping> tagsStack);

        /**
         * Attempts to handle the tag
         *
         * @param opening True if the tag is opening, false otherwise
         * @param tag The name of the tag
         * @param output The output that we should write to
         * @param xmlReader The incoming reader if we want to read more of the stream
         * @param tagsStack The stack of the currently 'in-use' tags
         *
         * @return True if the tag was properly handled
         */
        boolean handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader, Stack<TagHandlerMapping> tagsStack);
    }

    /**
     * Stack entry pairing a tag name with the handler that accepted its opening, so the closing
     * tag reaches that same handler.
     */
    private static final class TagHandlerMapping implements Map.Entry<String, TagHandlerImpl>
    {
        private final String mTag;
        private TagHandlerImpl mTagHandlerImpl;

        public TagHandlerMapping(String tag, TagHandlerImpl tagHandlerImpl)
        {
            mTag = tag;
            mTagHandlerImpl = tagHandlerImpl;
        }

        public final String getTag() { return getKey(); }
        public final TagHandlerImpl getTagHandlerImpl() { return getValue(); }

        @Override
        public String getKey() { return mTag; }

        @Override
        public TagHandlerImpl getValue() { return mTagHandlerImpl; }

        @Override
        public TagHandlerImpl setValue(TagHandlerImpl newValue)
        {
            mTagHandlerImpl = newValue;
            return newValue;
        }
    }

    /**
     * Keeps one nesting level per open ul, so each li is indented by the current list depth.
     */
    private static class UlTagHandlerImpl implements TagHandlerImpl
    {
        private static final String UL_TAG = "ul";
        private static final String LI_TAG = "li";

        private final Stack<NestedLevel> mNestedLevels;

        public UlTagHandlerImpl()
        {
            mNestedLevels = new Stack<NestedLevel>();
        }

        @Override
        public boolean handlesTag(boolean opening, String tag, Stack<TagHandlerMapping> tagsStack)
        {
            if (tag.equalsIgnoreCase(UL_TAG))
            {
                // An opening ul is always accepted, which starts a new list; a closing ul only
                // while some level is open.
                return opening || mNestedLevels.size() > 0;
            }
            else if (tag.equalsIgnoreCase(LI_TAG))
            {
                // An li outside any ul is declined, so it adds no bullet and no mapping.
                return mNestedLevels.size() > 0;
            }
            else
            {
                return false;
            }
        }

        @Override
        public boolean handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader, Stack<TagHandlerMapping> tagsStack)
        {
            if (tag.equalsIgnoreCase(UL_TAG))
            {
                if (opening)
                {
                    // Indent count is the new depth: an outer ul gives 1, a ul inside it gives 2,
                    // so an li at depth 2 writes a newline, two tabs, the bullet and a space.
                    mNestedLevels.push(new NestedLevel('\u2022', '\t', mNestedLevels.size() + 1));
                }
                else
                {
                    mNestedLevels.pop();
                }

                return true;
            }
            else if (tag.equalsIgnoreCase(LI_TAG) && mNestedLevels.size() > 0)
            {
                if (opening)
                {
                    NestedLevel currentNestedLevel = mNestedLevels.peek();

                    output.append('\n');
                    output.append(currentNestedLevel.getIndent());
                    output.append(currentNestedLevel.getListChar());
                    output.append(' ');

                    return true;
                }
                else
                {
                    // Returning false on a closing li writes nothing; the result is only used when
                    // a tag opens.
                    return false;
                }
            }
            else
            {
                return false;
            }
        }

        private static final class NestedLevel
        {
            private final char mListChar;
            private final char mIndentChar;
            private final int mIndentCount;

            public NestedLevel(char listChar, char indentChar, int indentCount)
            {
                mListChar = listChar;
                mIndentChar = indentChar;
                mIndentCount = indentCount;
            }

            public final char getListChar() { return mListChar; }
            public final char getIndentChar() { return mIndentChar; }
            public final int getIndentCount() { return mIndentCount; }

            /**
             * Builds the indent by repeating the indent character once per level, for example two
             * tabs at depth 2.
             */
            public final String getIndent()
            {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < mIndentCount; i++)
                {
                    builder.append(mIndentChar);
                }

                return builder.toString();
            }
        }
    }

    private final Collection<TagHandlerImpl> mTagHandlers;
    private final Stack<TagHandlerMapping> mTagsStack;

    public HtmlTagHandlerEx()
    {
        // Registration order matters, because the first handler that accepts an opening tag wins.
        mTagHandlers = Arrays.asList(new TagHandlerImpl[] { new UlTagHandlerImpl() });
        mTagsStack = new Stack<TagHandlerMapping>();
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
    {
        if (!opening)
        {
            // Scans from the top so that a repeated tag name matches its innermost open
            // occurrence.
            for (int i = mTagsStack.size() - 1; i >= 0; i--)
            {
                TagHandlerMapping mapping = mTagsStack.get(i);
                if (mapping.getTag().equalsIgnoreCase(tag))
                {
                    TagHandlerMapping tagHandlerMapping;
                    // Also pops mappings for tags left unclosed inside this one, such as an li
                    // still open when its ul closes, without calling their handlers.
                    do
                    {
                        tagHandlerMapping = mTagsStack.pop();
                    }
                    while (tagHandlerMapping != mapping);

                    // Called after popping, so the handler sees the stack without its own mapping.
                    mapping.getTagHandlerImpl().handleTag(opening, tag, output, xmlReader, mTagsStack);

                    break;
                }
            }
        }
        else
        {
            List<TagHandlerImpl> openTagHandlers = new ArrayList<TagHandlerImpl>();

            for (TagHandlerImpl tagHandlerImpl : mTagHandlers)
            {
                if (tagHandlerImpl.handlesTag(opening, tag, mTagsStack))
                {
                    openTagHandlers.add(tagHandlerImpl);
                }
            }

            if (openTagHandlers.size() > 0)
            {
                // Only the first accepting handler is used, even if several accept the tag.
                TagHandlerImpl tagHandlerImpl = openTagHandlers.get(0);
                if (tagHandlerImpl.handleTag(opening, tag, output, xmlReader, mTagsStack))
                {
                    // Pushed only when handling succeeded, so a failed opening tag gets no closing
                    // call.
                    mTagsStack.push(new TagHandlerMapping(tag, tagHandlerImpl));
                }
            }
        }
    }
}

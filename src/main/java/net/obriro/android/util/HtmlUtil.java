/*
 * Renders custom list tags (cbul, cbol, cbli) that android.text.Html hands to a TagHandler,
 * writing bullet or numbered prefixes for list items into the output. HtmlTagHandlerEx routes each
 * tag to one of its list handlers. It keeps a shared stack with an entry for each opening tag that
 * a handler accepted. Each list handler keeps its own stack of nesting levels, pushed on a list's
 * opening tag and popped on its close, and uses the top level to indent and mark items.
 */
package net.obriro.android.util;

import android.text.Editable;
import android.text.Html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.XMLReader;

public final class HtmlUtil {

	/**
	 * An extended version of an {@link android.text.Html.TagHandler}.  This makes
	 * support for ordered, and unordered lists possible using one Android HTML tag handler mechanism.
	 * <p>
	 * Adding tag handler extensions:
	 * <ol>
	 * <li>Extend {@link ListTagHandlerImpl} in a non-final static class</li>
	 * <li>Ensure that {@link TagHandlerImpl#handleTag(boolean, String, Editable, XMLReader, Stack)}
	 * and {@link TagHandlerImpl#handlesTag(boolean, String, Stack)} are implemented.</li>
	 * <li>Add an instance of this class to {@code mTagHandlers}</li>
	 * </ol>
	 */
	public static final class HtmlTagHandlerEx implements Html.TagHandler {

		/**
		 * When several handlers claim an opening tag, the one owning the innermost open tag gets
		 * it. So while both a cbul and a cbol are open, a cbli goes to the innermost list's handler.
		 */
		private final Collection<TagHandlerImpl> mTagHandlers = Arrays.asList(
			new UlTagHandlerImpl(),
			new OlTagHandlerImpl()
		);

		/**
		 * Accepted open tags in document order, each paired with its handler; the top entry is the
		 * innermost open tag.
		 */
		private final Stack<TagHandlerMapping> mTagsStack = new Stack<HtmlUtil.HtmlTagHandlerEx.TagHandlerMapping>();

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			// Closing tags skip handlesTag and go only to the handler recorded for the nearest
			// open tag of the same name, compared without case; a closing tag with no open entry
			// is dropped.
			if (!opening) {
				// IMPL NOTE: Since ULs and OLs are interleaved, a stack is thorough, but not
				// necessarily efficient.
				for (int i = mTagsStack.size() - 1; i >= 0; i--) {
					TagHandlerMapping handlerMapping = mTagsStack.get(i);
					if (handlerMapping.getKey().equalsIgnoreCase(tag)) {						
						// Ignore anything above the tag we close.  These will be lists that were not
						// closed properly (i.e., imbalanced tags).
						while (mTagsStack.pop() != handlerMapping);
						handlerMapping.getValue().handleTag(opening, tag, output, xmlReader, mTagsStack);
						break;
					}
				}
				return;
			}

			// Opening tags: every handler is asked, and all that claim the tag are collected.
			List<TagHandlerImpl> registeredHandlers = new ArrayList<HtmlUtil.HtmlTagHandlerEx.TagHandlerImpl>();

			for (TagHandlerImpl handler : mTagHandlers) {
				if (handler.handlesTag(opening, tag, mTagsStack)) {
					registeredHandlers.add(handler);
				}
			}

			if (registeredHandlers.size() > 0) {
				// Falls back to the first claimant in mTagHandlers order, the unordered handler
				// before the ordered one, when no claimant owns an open entry.
				TagHandlerImpl handler = registeredHandlers.get(0);
				for (int i = mTagsStack.size() - 1; i >= 0; i--) {
					TagHandlerImpl openHandler = mTagsStack.get(i).getValue();
					if (registeredHandlers.contains(openHandler)) {
						handler = openHandler;
						break;
					}
				}
				// Only accepted tags are pushed, so a tag refused here never gets a later closing
				// call.
				if (handler.handleTag(opening, tag, output, xmlReader, mTagsStack)) {
					mTagsStack.push(new TagHandlerMapping(tag, handler));
				}
			}
		}

		/**
		 * handlesTag says whether a handler would take a tag given its own state; handleTag does
		 * the work and returns whether the tag should be recorded on the shared stack.
		 */
		private static interface TagHandlerImpl {
			boolean handlesTag(boolean opening, String tag, Stack<TagHandlerMapping> tagHandlersStack);
			boolean handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader, Stack<TagHandlerMapping> tagHandlersStack);
		}

		private static abstract class ListTagHandlerImpl implements TagHandlerImpl { }

		/**
		 * Stack entry pairing the raw tag name as key with the handler that accepted it; getTag
		 * and getTagHandlerImpl return the same values as getKey and getValue.
		 */
		private static final class TagHandlerMapping implements Map.Entry<String, TagHandlerImpl> {

			private final String mTag;
			private TagHandlerImpl mTagHandlerImpl;

			public TagHandlerMapping(String tag, TagHandlerImpl handlerImpl) {
				mTag = tag;
				mTagHandlerImpl = handlerImpl;
			}

			public final String getTag() {
				return getKey();
			}

			public final TagHandlerImpl getTagHandlerImpl() {
				return getValue();
			}

			@Override
			public String getKey() {
				return mTag;
			}

			@Override
			public TagHandlerImpl getValue() {
				return mTagHandlerImpl;
			}

			@Override
			public TagHandlerImpl setValue(TagHandlerImpl object) {
				mTagHandlerImpl = object;
				return object;
			}
		}

		private static class UlTagHandlerImpl extends ListTagHandlerImpl {

			private static final char LIST_CHAR = '\u2022';
			private static final char INDENT_CHAR = '\t';

			private static final String UL_TAG = "cbul";
			private static final String LI_TAG = "cbli";

			/**
			 * One entry per open cbul, innermost on top; its size is the current nesting depth.
			 */
			private final Stack<NestedLevel> mNestedLevels = new Stack<NestedLevel>();

			@Override
			public boolean handlesTag(boolean opening, String tag, Stack<TagHandlerMapping> tagHandlersStack) {
				// An opening cbul is always claimed; a closing cbul or any cbli is claimed only
				// while this handler has an open list.
				if (tag.equalsIgnoreCase(UL_TAG)) {
					return opening || mNestedLevels.size() > 0;
				} else if (tag.equalsIgnoreCase(LI_TAG)) {
					return mNestedLevels.size() > 0;
				} else {
					return false;
				}
			}

			@Override
			public boolean handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader, Stack<TagHandlerMapping> tagHandlersStack) {
				if (tag.equalsIgnoreCase(UL_TAG)) {
					if (opening) {
						// The depth before the push becomes the indent count, so a top-level list
						// gets no tabs and a list nested once gets one.
						mNestedLevels.push(new NestedLevel(
							LIST_CHAR,
							INDENT_CHAR,
							mNestedLevels.size() 
						));
					} else {
						mNestedLevels.pop();
					}
					return true;
				} else if (tag.equalsIgnoreCase(LI_TAG)) {
					if (mNestedLevels.size() > 0 && opening) {
						NestedLevel nestedLevel = mNestedLevels.peek();
						// Insert list indent
						output.append('\n');
						output.append(nestedLevel.getIndent());
						output.append(nestedLevel.getListChar()).append(' ');
						return true;
					}
				}
				return false;
			}

			/**
			 * Marker and indent settings for one open cbul; getIndent repeats the indent char
			 * mIndentCount times, giving an empty string at depth 0.
			 */
			static final class NestedLevel {
				private final char mListChar;
				private final char mIndentChar;
				private final int mIndentCount;

				NestedLevel(char listChar, char indentChar, int indentCount) {
					mListChar = listChar;
					mIndentChar = indentChar;
					mIndentCount = indentCount;
				}

				final char getListChar() {
					return mListChar;
				}

				final char getIndentChar() {
					return mIndentChar;
				}

				final int getIndentCount() {
					return mIndentCount;
				}

				final String getIndent() {
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < mIndentCount; i++) {
						builder.append(mIndentChar);
					}
					return builder.toString();
				}
			}
		}

		/**
		 * Handles cbol lists and their cbli items, prefixing each item with its number, a period
		 * and a space.
		 */
		private static class OlTagHandlerImpl extends ListTagHandlerImpl {

			private static final char INDENT_CHAR = '\t';

			private static final String OL_TAG = "cbol";
			private static final String LI_TAG = "cbli";

			private final Stack<NestedLevel> mNestedLevels = new Stack<NestedLevel>();

			@Override
			public boolean handlesTag(boolean opening, String tag, Stack<TagHandlerMapping> tagHandlersStack) {
				if (tag.equalsIgnoreCase(OL_TAG)) {
					return opening || mNestedLevels.size() > 0;
				} else if (tag.equalsIgnoreCase(LI_TAG)) {
					return mNestedLevels.size() > 0;
				} else {
					return false;
				}
			}

			@Override
			public boolean handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader, Stack<TagHandlerMapping> tagHandlersStack) {
				if (tag.equalsIgnoreCase(OL_TAG)) {
					if (opening) {
						// Numbering starts at 1, and the indent equals the number of enclosing
						// cbol lists.
						mNestedLevels.push(new NestedLevel(
							new NestedLevel.RomanListMarkerGenerator(1),
							'.',
							INDENT_CHAR,
							mNestedLevels.size()
						));
					} else {
						mNestedLevels.pop();
					}
					return true;
				} else if (tag.equalsIgnoreCase(LI_TAG)) {
					if (mNestedLevels.size() > 0 && opening) {
						NestedLevel nestedLevel = mNestedLevels.peek();

						// The count lives on the level, so a nested list starts again at 1 while
						// the outer list's count waits beneath it. Example: the third item at
						// depth 0 uses index 2, so the output is a newline and then '3. '.
						int childCount = nestedLevel.getChildCount();

						// Insert list indent
						output.append('\n');
						output.append(nestedLevel.getIndent());
						output.append(nestedLevel.getMarkerAt(childCount)).append(nestedLevel.getMarkerSeparatorChar()).append(' ');

						nestedLevel.setChildCount(childCount + 1);
						return true;
					}
				}
				return false;
			}

			static final class NestedLevel {

				private final ListMarkerGenerator mListMarkerGenerator;
				private final char mMarkerSeparatorChar;
				private final char mIndentChar;
				private final int mIndentCount;
				private int mChildCount;

				NestedLevel(ListMarkerGenerator listMarkerGenerator, char markerSeparatorChar, char indentChar, int indentCount) {
					mListMarkerGenerator = listMarkerGenerator;
					mMarkerSeparatorChar = markerSeparatorChar;
					mIndentChar = indentChar;
					mIndentCount = indentCount;
					mChildCount = 0;
				}

				interface ListMarkerGenerator {
					CharSequence getMarkerAt(int childIndex);
				}

				/**
				 * Returns the start value plus the index as a decimal string; with start 1, index
				 * 0 gives '1' and index 4 gives '5'.
				 */
				static final class RomanListMarkerGenerator implements ListMarkerGenerator {
					
					private final int mStartValue;

					RomanListMarkerGenerator(int startValue) {
						mStartValue = startValue;
					}

					@Override
					public CharSequence getMarkerAt(int childIndex) {
						return String.valueOf(mStartValue + childIndex);
					}
				}

				final CharSequence getMarkerAt(int childIndex) {
					return mListMarkerGenerator.getMarkerAt(childIndex);
				}

				final char getMarkerSeparatorChar() {
					return mMarkerSeparatorChar;
				}

				final char getIndentChar() {
					return mIndentChar;
				}

				final int getIndentCount() {
					return mIndentCount;
				}

				String getIndent() {
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < mIndentCount; i++) {
						builder.append(mIndentChar);
					}
					return builder.toString();
				}

				final void setChildCount(int childCount) {
					mChildCount = childCount;
				}

				final int getChildCount() {
					return mChildCount;
				}
			}
		}
	}
}

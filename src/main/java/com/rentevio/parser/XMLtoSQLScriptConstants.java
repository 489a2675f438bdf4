package com.rentevio.parser;

/**
 * Token literal values and constants.
 */
public interface XMLtoSQLScriptConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int K_AUTOCOMMIT = 5;
  /** RegularExpression Id. */
  int K_ON = 6;
  /** RegularExpression Id. */
  int K_OFF = 7;
  /** RegularExpression Id. */
  int K_SELECT = 8;
  /** RegularExpression Id. */
  int K_EXECUTE = 9;
  /** RegularExpression Id. */
  int K_PROCEDURE = 10;
  /** RegularExpression Id. */
  int K_UPDATE = 11;
  /** RegularExpression Id. */
  int K_INSERT = 12;
  /** RegularExpression Id. */
  int K_DELETE = 13;
  /** RegularExpression Id. */
  int K_TABLE = 14;
  /** RegularExpression Id. */
  int K_USING = 15;
  /** RegularExpression Id. */
  int K_SET = 16;
  /** RegularExpression Id. */
  int K_TERMINATOR = 17;
  /** RegularExpression Id. */
  int K_LITERAL = 18;
  /** RegularExpression Id. */
  int K_XPATH = 19;
  /** RegularExpression Id. */
  int K_UID = 20;
  /** RegularExpression Id. */
  int K_AUTOINCREMENT = 21;
  /** RegularExpression Id. */
  int K_KEY = 22;
  /** RegularExpression Id. */
  int K_TYPE = 23;
  /** RegularExpression Id. */
  int K_FUNCTION = 24;
  /** RegularExpression Id. */
  int K_SQLFUNCTION = 25;
  /** RegularExpression Id. */
  int K_VOLATILE = 26;
  /** RegularExpression Id. */
  int K_IFNULL = 27;
  /** RegularExpression Id. */
  int K_TRUE = 28;
  /** RegularExpression Id. */
  int K_FALSE = 29;
  /** RegularExpression Id. */
  int K_ONERROR = 30;
  /** RegularExpression Id. */
  int K_ONWARNING = 31;
  /** RegularExpression Id. */
  int K_ABORT = 32;
  /** RegularExpression Id. */
  int K_ROLLBACK = 33;
  /** RegularExpression Id. */
  int LINE_COMMENT = 34;
  /** RegularExpression Id. */
  int MULTI_LINE_COMMENT = 35;
  /** RegularExpression Id. */
  int S_NUMBER = 36;
  /** RegularExpression Id. */
  int FLOAT = 37;
  /** RegularExpression Id. */
  int INTEGER = 38;
  /** RegularExpression Id. */
  int DIGIT = 39;
  /** RegularExpression Id. */
  int S_IDENTIFIER = 40;
  /** RegularExpression Id. */
  int LETTER = 41;
  /** RegularExpression Id. */
  int SPECIAL_CHARS = 42;
  /** RegularExpression Id. */
  int S_CHAR_LITERAL = 43;
  /** RegularExpression Id. */
  int S_QUOTED_IDENTIFIER = 44;
  /** RegularExpression Id. */
  int S_SUBSTITUTE_STRING = 45;
  /** RegularExpression Id. */
  int S_PUNCT = 46;
  /** RegularExpression Id. */
  int S_SEMICOLON = 47;
  /** RegularExpression Id. */
  int S_COLON = 48;
  /** RegularExpression Id. */
  int S_OPENBRACKET = 49;
  /** RegularExpression Id. */
  int S_CLOSEBRACKET = 50;
  /** RegularExpression Id. */
  int S_OPENBRACE = 51;
  /** RegularExpression Id. */
  int S_CLOSEBRACE = 52;
  /** RegularExpression Id. */
  int S_COMMA = 53;
  /** RegularExpression Id. */
  int S_EQUALS = 54;
  /** RegularExpression Id. */
  int S_XMLIDENTIFIER = 55;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "\"\\n\"",
    "\"AUTOCOMMIT\"",
    "\"ON\"",
    "\"OFF\"",
    "\"SELECT\"",
    "\"EXECUTE\"",
    "\"PROCEDURE\"",
    "\"UPDATE\"",
    "\"INSERT\"",
    "\"DELETE\"",
    "\"TABLE\"",
    "\"USING\"",
    "\"SET\"",
    "\"\\\\g\"",
    "\"LITERAL\"",
    "\"XPATH\"",
    "\"UID\"",
    "\"AUTOINCREMENT\"",
    "\"KEY\"",
    "\"TYPE\"",
    "\"FUNCTION\"",
    "\"SQLFUNCTION\"",
    "\"VOLATILE\"",
    "\"IFNULL\"",
    "\"TRUE\"",
    "\"FALSE\"",
    "\"ONERROR\"",
    "\"ONWARNING\"",
    "\"ABORT\"",
    "\"ROLLBACK\"",
    "<LINE_COMMENT>",
    "<MULTI_LINE_COMMENT>",
    "<S_NUMBER>",
    "<FLOAT>",
    "<INTEGER>",
    "<DIGIT>",
    "<S_IDENTIFIER>",
    "<LETTER>",
    "<SPECIAL_CHARS>",
    "<S_CHAR_LITERAL>",
    "<S_QUOTED_IDENTIFIER>",
    "<S_SUBSTITUTE_STRING>",
    "<S_PUNCT>",
    "\";\"",
    "\":\"",
    "\"(\"",
    "\")\"",
    "\"{\"",
    "\"}\"",
    "\",\"",
    "\"=\"",
    "<S_XMLIDENTIFIER>",
  };

}

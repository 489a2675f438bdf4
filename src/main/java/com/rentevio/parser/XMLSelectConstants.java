package com.rentevio.parser;

/**
 * Token literal values and constants.
 */
public interface XMLSelectConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int K_ALL = 5;
  /** RegularExpression Id. */
  int K_AND = 6;
  /** RegularExpression Id. */
  int K_ANY = 7;
  /** RegularExpression Id. */
  int K_AS = 8;
  /** RegularExpression Id. */
  int K_ASC = 9;
  /** RegularExpression Id. */
  int K_BEGIN = 10;
  /** RegularExpression Id. */
  int K_BETWEEN = 11;
  /** RegularExpression Id. */
  int K_BINARY_INTEGER = 12;
  /** RegularExpression Id. */
  int K_BOOLEAN = 13;
  /** RegularExpression Id. */
  int K_BY = 14;
  /** RegularExpression Id. */
  int K_CLOSE = 15;
  /** RegularExpression Id. */
  int K_COMMENT = 16;
  /** RegularExpression Id. */
  int K_COMMIT = 17;
  /** RegularExpression Id. */
  int K_CONNECT = 18;
  /** RegularExpression Id. */
  int K_CONSTANT = 19;
  /** RegularExpression Id. */
  int K_CURSOR = 20;
  /** RegularExpression Id. */
  int K_DECIMAL = 21;
  /** RegularExpression Id. */
  int K_DECLARE = 22;
  /** RegularExpression Id. */
  int K_DEFAULT = 23;
  /** RegularExpression Id. */
  int K_DELETE = 24;
  /** RegularExpression Id. */
  int K_DESC = 25;
  /** RegularExpression Id. */
  int K_DISTINCT = 26;
  /** RegularExpression Id. */
  int K_DISTINCTROW = 27;
  /** RegularExpression Id. */
  int K_DO = 28;
  /** RegularExpression Id. */
  int K_ELSE = 29;
  /** RegularExpression Id. */
  int K_ELSIF = 30;
  /** RegularExpression Id. */
  int K_END = 31;
  /** RegularExpression Id. */
  int K_EXCEPTION = 32;
  /** RegularExpression Id. */
  int K_EXCEPTION_INIT = 33;
  /** RegularExpression Id. */
  int K_EXCLUSIVE = 34;
  /** RegularExpression Id. */
  int K_EXISTS = 35;
  /** RegularExpression Id. */
  int K_EXIT = 36;
  /** RegularExpression Id. */
  int K_FETCH = 37;
  /** RegularExpression Id. */
  int K_FOR = 38;
  /** RegularExpression Id. */
  int K_FROM = 39;
  /** RegularExpression Id. */
  int K_FUNCTION = 40;
  /** RegularExpression Id. */
  int K_GOTO = 41;
  /** RegularExpression Id. */
  int K_GROUP = 42;
  /** RegularExpression Id. */
  int K_HIGHPRIORITY = 43;
  /** RegularExpression Id. */
  int K_HAVING = 44;
  /** RegularExpression Id. */
  int K_IF = 45;
  /** RegularExpression Id. */
  int K_IN = 46;
  /** RegularExpression Id. */
  int K_INDEX = 47;
  /** RegularExpression Id. */
  int K_INSERT = 48;
  /** RegularExpression Id. */
  int K_INTERSECT = 49;
  /** RegularExpression Id. */
  int K_INTO = 50;
  /** RegularExpression Id. */
  int K_IS = 51;
  /** RegularExpression Id. */
  int K_LEVEL = 52;
  /** RegularExpression Id. */
  int K_LIKE = 53;
  /** RegularExpression Id. */
  int K_LIMIT = 54;
  /** RegularExpression Id. */
  int K_LOCK = 55;
  /** RegularExpression Id. */
  int K_LOOP = 56;
  /** RegularExpression Id. */
  int K_MINUS = 57;
  /** RegularExpression Id. */
  int K_MODE = 58;
  /** RegularExpression Id. */
  int K_NATURAL = 59;
  /** RegularExpression Id. */
  int K_NOT = 60;
  /** RegularExpression Id. */
  int K_NOWAIT = 61;
  /** RegularExpression Id. */
  int K_NULL = 62;
  /** RegularExpression Id. */
  int K_OF = 63;
  /** RegularExpression Id. */
  int K_OFFSET = 64;
  /** RegularExpression Id. */
  int K_ONLY = 65;
  /** RegularExpression Id. */
  int K_OPEN = 66;
  /** RegularExpression Id. */
  int K_OR = 67;
  /** RegularExpression Id. */
  int K_ORDER = 68;
  /** RegularExpression Id. */
  int K_OTHERS = 69;
  /** RegularExpression Id. */
  int K_OUT = 70;
  /** RegularExpression Id. */
  int K_PACKAGE = 71;
  /** RegularExpression Id. */
  int K_POSITIVE = 72;
  /** RegularExpression Id. */
  int K_PRAGMA = 73;
  /** RegularExpression Id. */
  int K_PRIOR = 74;
  /** RegularExpression Id. */
  int K_PROCEDURE = 75;
  /** RegularExpression Id. */
  int K_RAISE = 76;
  /** RegularExpression Id. */
  int K_READ = 77;
  /** RegularExpression Id. */
  int K_REAL = 78;
  /** RegularExpression Id. */
  int K_RECORD = 79;
  /** RegularExpression Id. */
  int K_REF = 80;
  /** RegularExpression Id. */
  int K_RETURN = 81;
  /** RegularExpression Id. */
  int K_REVERSE = 82;
  /** RegularExpression Id. */
  int K_ROLLBACK = 83;
  /** RegularExpression Id. */
  int K_ROW = 84;
  /** RegularExpression Id. */
  int K_SAVEPOINT = 85;
  /** RegularExpression Id. */
  int K_SEGMENT = 86;
  /** RegularExpression Id. */
  int K_SELECT = 87;
  /** RegularExpression Id. */
  int K_SET = 88;
  /** RegularExpression Id. */
  int K_SHARE = 89;
  /** RegularExpression Id. */
  int K_SMALLINT = 90;
  /** RegularExpression Id. */
  int K_SQL = 91;
  /** RegularExpression Id. */
  int K_START = 92;
  /** RegularExpression Id. */
  int K_STRAIGHTJOIN = 93;
  /** RegularExpression Id. */
  int K_SQLSMALLRESULT = 94;
  /** RegularExpression Id. */
  int K_SQLBIGRESULT = 95;
  /** RegularExpression Id. */
  int K_SQLBUFFERRESULT = 96;
  /** RegularExpression Id. */
  int K_SQLCACHE = 97;
  /** RegularExpression Id. */
  int K_SQLNOCACHE = 98;
  /** RegularExpression Id. */
  int K_SQLCALCFOUNDROWS = 99;
  /** RegularExpression Id. */
  int K_TABLE = 100;
  /** RegularExpression Id. */
  int K_THEN = 101;
  /** RegularExpression Id. */
  int K_TO = 102;
  /** RegularExpression Id. */
  int K_TRANSACTION = 103;
  /** RegularExpression Id. */
  int K_UPDATE = 104;
  /** RegularExpression Id. */
  int K_USE = 105;
  /** RegularExpression Id. */
  int K_VALUES = 106;
  /** RegularExpression Id. */
  int K_WHEN = 107;
  /** RegularExpression Id. */
  int K_WHERE = 108;
  /** RegularExpression Id. */
  int K_WHILE = 109;
  /** RegularExpression Id. */
  int K_WITH = 110;
  /** RegularExpression Id. */
  int K_WORK = 111;
  /** RegularExpression Id. */
  int K_WRITE = 112;
  /** RegularExpression Id. */
  int K_XMLAPPEND = 113;
  /** RegularExpression Id. */
  int K_XMLUNION = 114;
  /** RegularExpression Id. */
  int K_SPACE = 115;
  /** RegularExpression Id. */
  int K_DASH = 116;
  /** RegularExpression Id. */
  int K_COMMA = 117;
  /** RegularExpression Id. */
  int K_NEWLINE = 118;
  /** RegularExpression Id. */
  int K_XMLNEWVALUE = 119;
  /** RegularExpression Id. */
  int K_XMLTHROWNEW = 120;
  /** RegularExpression Id. */
  int K_XMLSELECT = 121;
  /** RegularExpression Id. */
  int K_XMLUSING = 122;
  /** RegularExpression Id. */
  int K_XMLSCHEMA = 123;
  /** RegularExpression Id. */
  int K_XMLNOSCHEMA = 124;
  /** RegularExpression Id. */
  int K_XMLROOT = 125;
  /** RegularExpression Id. */
  int K_XMLNAMESPACE = 126;
  /** RegularExpression Id. */
  int K_JOIN = 127;
  /** RegularExpression Id. */
  int K_JOINON = 128;
  /** RegularExpression Id. */
  int K_JOINLEFT = 129;
  /** RegularExpression Id. */
  int K_JOINRIGHT = 130;
  /** RegularExpression Id. */
  int K_JOINOUTER = 131;
  /** RegularExpression Id. */
  int K_JOININNER = 132;
  /** RegularExpression Id. */
  int K_TOP = 133;
  /** RegularExpression Id. */
  int CONCAT = 134;
  /** RegularExpression Id. */
  int S_NUMBER = 135;
  /** RegularExpression Id. */
  int FLOAT = 136;
  /** RegularExpression Id. */
  int INTEGER = 137;
  /** RegularExpression Id. */
  int DIGIT = 138;
  /** RegularExpression Id. */
  int LINE_COMMENT = 139;
  /** RegularExpression Id. */
  int MULTI_LINE_COMMENT = 140;
  /** RegularExpression Id. */
  int S_IDENTIFIER = 141;
  /** RegularExpression Id. */
  int LETTER = 142;
  /** RegularExpression Id. */
  int SPECIAL_CHARS = 143;
  /** RegularExpression Id. */
  int S_BIND = 144;
  /** RegularExpression Id. */
  int S_CHAR_LITERAL = 145;
  /** RegularExpression Id. */
  int S_QUOTED_IDENTIFIER = 146;
  /** RegularExpression Id. */
  int S_XMLIDENTIFIER = 147;
  /** RegularExpression Id. */
  int S_SUBSTITUTE_STRING = 148;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "\"\\n\"",
    "\"ALL\"",
    "\"AND\"",
    "\"ANY\"",
    "\"AS\"",
    "\"ASC\"",
    "\"BEGIN\"",
    "\"BETWEEN\"",
    "\"BINARY_INTEGER\"",
    "\"BOOLEAN\"",
    "\"BY\"",
    "\"CLOSE\"",
    "\"COMMENT\"",
    "\"COMMIT\"",
    "\"CONNECT\"",
    "\"CONSTANT\"",
    "\"CURSOR\"",
    "\"DECIMAL\"",
    "\"DECLARE\"",
    "\"DEFAULT\"",
    "\"DELETE\"",
    "\"DESC\"",
    "\"DISTINCT\"",
    "\"DISTINCTROW\"",
    "\"DO\"",
    "\"ELSE\"",
    "\"ELSIF\"",
    "\"END\"",
    "\"EXCEPTION\"",
    "\"EXCEPTION_INIT\"",
    "\"EXCLUSIVE\"",
    "\"EXISTS\"",
    "\"EXIT\"",
    "\"FETCH\"",
    "\"FOR\"",
    "\"FROM\"",
    "\"FUNCTION\"",
    "\"GOTO\"",
    "\"GROUP\"",
    "\"HIGH_PRIORITY\"",
    "\"HAVING\"",
    "\"IF\"",
    "\"IN\"",
    "\"INDEX\"",
    "\"INSERT\"",
    "\"INTERSECT\"",
    "\"INTO\"",
    "\"IS\"",
    "\"LEVEL\"",
    "\"LIKE\"",
    "\"LIMIT\"",
    "\"LOCK\"",
    "\"LOOP\"",
    "\"MINUS\"",
    "\"MODE\"",
    "\"NATURAL\"",
    "\"NOT\"",
    "\"NOWAIT\"",
    "\"NULL\"",
    "\"OF\"",
    "\"OFFSET\"",
    "\"ONLY\"",
    "\"OPEN\"",
    "\"OR\"",
    "\"ORDER\"",
    "\"OTHERS\"",
    "\"OUT\"",
    "\"PACKAGE\"",
    "\"POSITIVE\"",
    "\"PRAGMA\"",
    "\"PRIOR\"",
    "\"PROCEDURE\"",
    "\"RAISE\"",
    "\"READ\"",
    "\"REAL\"",
    "\"RECORD\"",
    "\"REF\"",
    "\"RETURN\"",
    "\"REVERSE\"",
    "\"ROLLBACK\"",
    "\"ROW\"",
    "\"SAVEPOINT\"",
    "\"SEGMENT\"",
    "\"SELECT\"",
    "\"SET\"",
    "\"SHARE\"",
    "\"SMALLINT\"",
    "\"SQL\"",
    "\"START\"",
    "\"STRAIGHT_JOIN\"",
    "\"SQL_SMALL_RESULT\"",
    "\"SQL_BIG_RESULT\"",
    "\"SQL_BUFFER_RESULT\"",
    "\"SQL_CACHE\"",
    "\"SQL_NO_CACHE\"",
    "\"SQL_CALC_FOUND_ROWS\"",
    "\"TABLE\"",
    "\"THEN\"",
    "\"TO\"",
    "\"TRANSACTION\"",
    "\"UPDATE\"",
    "\"USE\"",
    "\"VALUES\"",
    "\"WHEN\"",
    "\"WHERE\"",
    "\"WHILE\"",
    "\"WITH\"",
    "\"WORK\"",
    "\"WRITE\"",
    "\":APPEND\"",
    "\"XMLUNION\"",
    "\"space\"",
    "\"dash\"",
    "\"comma\"",
    "\"newline\"",
    "\"newValue\"",
    "\"throwNew\"",
    "\"xmlselect\"",
    "\"using\"",
    "\"schema\"",
    "\"noschema\"",
    "\"xmlroot\"",
    "\"namespace\"",
    "\"JOIN\"",
    "\"ON\"",
    "\"LEFT\"",
    "\"RIGHT\"",
    "\"OUTER\"",
    "\"INNER\"",
    "\"TOP\"",
    "\"+\"",
    "<S_NUMBER>",
    "<FLOAT>",
    "<INTEGER>",
    "<DIGIT>",
    "<LINE_COMMENT>",
    "<MULTI_LINE_COMMENT>",
    "<S_IDENTIFIER>",
    "<LETTER>",
    "<SPECIAL_CHARS>",
    "<S_BIND>",
    "<S_CHAR_LITERAL>",
    "<S_QUOTED_IDENTIFIER>",
    "<S_XMLIDENTIFIER>",
    "<S_SUBSTITUTE_STRING>",
    "\".\"",
    "\"=\"",
    "\"!=\"",
    "\"#\"",
    "\"<>\"",
    "\">\"",
    "\">=\"",
    "\"<\"",
    "\"<=\"",
    "\";\"",
    "\",\"",
    "\"INTO XML:\"",
    "\"(\"",
    "\")\"",
    "\"&\"",
    "\"XML:{\"",
    "\"}\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"**\"",
  };

}

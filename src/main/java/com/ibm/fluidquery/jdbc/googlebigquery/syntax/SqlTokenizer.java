package com.ibm.fluidquery.jdbc.googlebigquery.syntax;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ByteCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.CharacterParser;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class SqlTokenizer
{

  private enum TokenState
  {
    SEARCHING,
    STRING,
    TRIPLE,
    SINGLE,
    IDENTIFIER,
    QIDENTIFIER,
    UIDENTIFIER,
    TOKEN,
    COMMENT,
    COMMENTS,
    NUMBER,
    PARAMETER,
    EMIT
  }

  public static Token [] tokenize(
          RequestContext requestContext,
          final String syntax,
          final boolean sqlServerStyle)
  {
    AsyncLogBuilder log =
      (requestContext == null) ? null : requestContext.getRowTracer();
    int index = 0;
    StringBuilder word = new StringBuilder();
    TokenState state = TokenState.SEARCHING;
    char quote = ' ';
    List<Token> list = new ArrayList<>();
    Token token = new Token();

    while (index <= syntax.length())
    {
      final char character = (index == syntax.length()) ? ';' : syntax.charAt(index);

      if (log != null && log.isTraceEnabled())
      {
        log.withName("state");
        log.withField("pos", index);
        log.withPair("state", state.name());
        log.withPair("char", CharacterParser.toPrintable(character));
        if (token.kind != null)
        {
          log.withPair("type", token.kind.name());
        }
        if (token.code != 0)
        {
          log.withField("keyword", token.code);
        }
        log.withFlag("raw", token.raw);
        log.withFlag("bytes", token.bytes);
        log.withPair("quote", CharacterParser.toPrintable(quote));
        log.withPair("token", toDisplayText(word));
        log.withField("len", word.length());
        log.log(Level.FINEST, "tokenize");
      }

      switch (state)
      {
      case SEARCHING:
        {
          if ((character == ' ') ||
              (character == '\t') ||
              (character == '\r') ||
              (character == '\n'))
          {
            index += 1;
            break;
          }

          if (character == ';')
          {
            index = (index != syntax.length()) ? (syntax.length() + 1) : index + 1;
            state = TokenState.EMIT;
            break;
          }

          if (character == (sqlServerStyle ? '[' : '`'))
          {
            index += 1;
            state = TokenState.IDENTIFIER;
            token.kind = TokenKind.IDENTIFIER;
            break;
          }

          char next = index+1 < syntax.length() ?
            syntax.charAt(index+1) :
            '\u0000';
          if ((character == '-') && (next == '-'))
          {
            state = TokenState.COMMENT;
            index += 2;
            break;
          }

          if (character == '#')
          {
            state = TokenState.COMMENT;
            index += 1;
            break;
          }

          if ((character == '/') && (next == '*'))
          {
            state = TokenState.COMMENTS;
            index += 2;
            break;
          }

          if (character == '?')
          {
            word.append(character);
            token.kind = TokenKind.PARAMETER;
            index += 1;
            state = TokenState.EMIT;
            break;
          }

          if ((character == '@') && (! sqlServerStyle))
          {
            word.append(character);
            token.kind = TokenKind.PARAMETER;
            index += 1;
            state = TokenState.PARAMETER;
            break;
          }

          if (((character >= '0') && (character <= '9')) || (character == '.'))
          {
            state = TokenState.NUMBER;
            word.append(character);
            index += 1;
            break;
          }

          if ((((character == '-') || (character == '+'))) &&
              (((next >= '0') && (next <= '9')) || (next == '.')))
          {
            state = TokenState.NUMBER;
            word.append(character);
            index += 1;
            break;
          }

          if ((character == '<') && ((next == '<') || (next == '=') || (next == '>')))
          {
            word.append(character).append(next);
            token.kind = TokenKind.OTHER;
            index += 2;
            state = TokenState.EMIT;
            break;
          }

          if ((character == '>') && ((next == '=') || (next == '>')))
          {
            word.append(character).append(next);
            token.kind = TokenKind.OTHER;
            index += 2;
            state = TokenState.EMIT;
            break;
          }

          if ((character == '!') && (next == '='))
          {
            word.append(character).append(next);
            token.kind = TokenKind.OTHER;
            index += 2;
            state = TokenState.EMIT;
            break;
          }

          char nextnext = index+2 < syntax.length() ?
            syntax.charAt(index+2) :
            '\u0000';

          if (((character == 'r') || (character == 'R')) &&
              ((next == '\'') || (next == '"')))
          {
            quote = next;
            token.quoted = true;
            token.raw = true;
            index += 2;
            state = TokenState.STRING;
            break;
          }

          if (((character == 'b') || (character == 'B')) &&
              ((next == '\'') || (next == '"')))
          {
            quote = next;
            token.quoted = true;
            token.bytes = true;
            index += 2;
            state = TokenState.STRING;
            break;
          }

          if (((((character == 'r') || (character == 'R')) &&
                ((next == 'b') || (next == 'B'))) ||
               (((character == 'b') || (character == 'B')) &&
                ((next == 'r') || (next == 'R')))) &&
              ((nextnext == '\'') || (nextnext == '"')))
          {
            quote = nextnext;
            token.quoted = true;
            token.raw = true;
            token.bytes = true;
            index += 3;
            state = TokenState.STRING;
            break;
          }

          if ((character == '\'') ||
              (character == '"'))
          {
            quote = character;
            token.quoted = true;
            index += 1;
            state = TokenState.STRING;
            break;
          }

          if (((character >= 'A') && (character <= 'Z')) ||
              ((character >= 'a') && (character <= 'z')) ||
              (character == '_'))
          {
            word.append(character);
            index += 1;
            state = TokenState.TOKEN;
            break;
          }

          word.append(character);
          index += 1;
          token.kind = TokenKind.OTHER;
          state = TokenState.EMIT;
          break;
        }

      case COMMENT:
        {
          if ((character == '\r') || (character == '\n'))
          {
            state = TokenState.SEARCHING;
          }

          index += 1;
          break;
        }

      case COMMENTS:
        {
          if ((character == '*') && (index + 1 < syntax.length()) && (syntax.charAt(index+1) == '/'))
          {
            state = TokenState.SEARCHING;
            index += 1;
          }

          index += 1;
          break;
        }

      case STRING:
        {
          char next = index + 1 < syntax.length() ?
            syntax.charAt(index+1) :
            '\u0000';
          if (character == quote && next == quote)
          {
            index += 2;
            state = TokenState.TRIPLE;
          }
          else
          {
            state = TokenState.SINGLE;
          }

          break;
        }

      case TRIPLE:
        {
          if ((character == quote) &&
              (index + 2 < syntax.length()) &&
              (syntax.charAt(index+1) == quote) &&
              (syntax.charAt(index+2) == quote))
          {
            index += 3;
            token.kind = token.bytes ? TokenKind.BYTES : TokenKind.STRING;
            state = TokenState.EMIT;
          }
          else if ((! token.raw) && character == '\\')
          {
            index = parseEscape(word, index, syntax);
          }
          else
          {
            index += 1;
            word.append(character);
          }

          break;
        }

      case SINGLE:
        {
          if (character == quote)
          {
            index += 1;
            if ((index < syntax.length()) &&
                (syntax.charAt(index) == '.'))
            {
              token.kind = TokenKind.IDENTIFIER;
              word.append('.');
              index += 1;
              if (index < syntax.length())
              {
                token.quoted = true;
                if (syntax.charAt(index) == '"')
                {
                  state = TokenState.QIDENTIFIER;
                  index += 1;
                }
                else
                {
                  state = TokenState.UIDENTIFIER;
                }
              }
              else
              {
                state = TokenState.EMIT;
              }
            }
            else
            {
              state = TokenState.EMIT;
              token.kind = token.bytes ? TokenKind.BYTES : TokenKind.STRING;
            }
          }
          else if ((character == '\r') || (character == '\n'))
          {
            index += 1;
          }
          else if ((! token.raw) && character == '\\')
          {
            index = parseEscape(word, index, syntax);
          }
          else
          {
            index += 1;
            word.append(character);
          }

          break;
        }

      case NUMBER:
        {
          if (((character >= '0') && (character <= '9')) ||
              ((character == 'x') &&
               (word.length() == 1) &&
               (word.charAt(0) == '0')) ||
              ((character >= 'A') &&
               (character <= 'F') &&
               (word.length() > 1) &&
               (word.charAt(0) == '0') &&
               (word.charAt(1) == 'x')) ||
              (((character == '-') ||
                (character == '+')) &&
               (word.charAt(word.length()-1) == 'e')) ||
              (character == '.' &&
               (word.indexOf(".") == -1) &&
               (word.indexOf("x") == -1) &&
               (word.indexOf("e") == -1)))
          {
            word.append(character);
            index += 1;
          }
          else if ((character >= 'a') &&
                   (character <= 'f') &&
                   (word.length() > 1) &&
                   (word.charAt(0) == '0') &&
                   (word.charAt(1) == 'x'))
          {
            word.append((char)(character - 'a' + 'A'));
            index += 1;
          }
          else if (((character == 'e') ||
                    (character == 'E')) &&
                   (word.indexOf("x") == -1) &&
                   (word.indexOf("e") == -1))
          {
            word.append('e');
            index += 1;
          }
          else
          {
            token.kind = TokenKind.NUMBER;
            state = TokenState.EMIT;
          }

          break;
        }

      case IDENTIFIER:
        {
          if (character == (sqlServerStyle ? ']' : '`'))
          {
            state = TokenState.EMIT;
            index += 1;
          }
          else
          {
            word.append(character);
            index += 1;
          }

          break;
        }

      case UIDENTIFIER:
        {
          if (Character.isJavaIdentifierPart(character))
          {
            word.append(Character.toUpperCase(character));
            index += 1;
          }
          else
          {
            state = TokenState.EMIT;
          }
          break;
        }

      case QIDENTIFIER:
        {
          if (character == '"')
          {
            state = TokenState.EMIT;
            index += 1;
          }
          else
          {
            word.append(character);
            index += 1;
          }

          break;
        }

      case PARAMETER:
        {
          if ((((character >= 'a') && (character <= 'z')) ||
               ((character >= 'A') && (character <= 'Z')) ||
               (character == '_')) ||
              (word.length() > 1) && ((character >= '0') && (character <= '9')))
          {
            word.append(character);
            index += 1;
          }
          else
          {
            state = TokenState.EMIT;
          }

          break;
        }

      case TOKEN:
        {
          if (((character >= '0') && (character <= '9')) ||
              (character == '.'))
          {
            word.append(character);
            index += 1;
            break;
          }

          if (((! sqlServerStyle) &&
               ((character >= 'A') && (character <= 'Z'))) ||
              ((character >= 'a') && (character <= 'z')) ||
              (character == '_'))
          {
            word.append(character);
            index += 1;
            break;
          }

          if (sqlServerStyle &&
              (word.indexOf("@") == -1) &&
              (((character >= 'A') && (character <= 'Z')) ||
               ((character >= 'a') && (character <= 'z')) ||
               (character == '_') ||
               (character == '@')))
          {
            word.append(character);
            index += 1;
            break;
          }

          if ((character == '"') && (word.toString().endsWith(".")))
          {
            index += 1;
            state = TokenState.QIDENTIFIER;
            for (int k = 0; k < word.length(); k += 1)
            {
              word.setCharAt(k, Character.toUpperCase(word.charAt(k)));
            }
            token.quoted = true;
            token.kind = TokenKind.IDENTIFIER;
            break;
          }

          state = TokenState.EMIT;
          String keyword = word.toString().toUpperCase();
          Integer code = SqlKeywords.keywordTokens.get(keyword);
          if ((code == null) && (list.isEmpty()))
          {
            code = SqlKeywords.statementTokens.get(keyword);
          }

          if (code != null)
          {
            token.kind = TokenKind.KEYWORD;
            token.code = code;
          }
          else
          {
            token.kind = TokenKind.IDENTIFIER;
            // Look past whitespace to decide whether the identifier is used as a function
            for (int k = index; k < syntax.length(); k += 1)
            {
              final char next = syntax.charAt(k);
              switch (next)
              {
              case ' ':
              case '\t':
              case '\n':
              case '\r':
                {
                  break;
                }

              case '(':
                {
                  token.kind = TokenKind.FUNCTION;
                }
                // fall through: stop scanning

              default:
                {
                  k = syntax.length();
                  break;
                }

              case 's':
              case 'S':
                {
                  if ((k+2 < syntax.length()) &&
                      ((syntax.charAt(k+1) == 'e') || (syntax.charAt(k+1) == 'E')) &&
                      ((syntax.charAt(k+2) == 't') || (syntax.charAt(k+2) == 'T')))
                  {
                    token.kind = TokenKind.FUNCTION;
                    k = syntax.length();
                  }

                  break;
                }

              case 'w':
              case 'W':
                {
                  if ((k+4 < syntax.length()) &&
                      ((syntax.charAt(k+1) == 'h') || (syntax.charAt(k+1) == 'H')) &&
                      ((syntax.charAt(k+2) == 'e') || (syntax.charAt(k+2) == 'E')) &&
                      ((syntax.charAt(k+3) == 'r') || (syntax.charAt(k+3) == 'R')) &&
                      ((syntax.charAt(k+4) == 'e') || (syntax.charAt(k+4) == 'E')))
                  {
                    token.kind = TokenKind.FUNCTION;
                    k = syntax.length();
                  }

                  break;
                }
              }
            }
          }

          break;
        }

      case EMIT:
        {
          token.text = word.toString();
          list.add(token);
          if (log != null && log.isTraceEnabled())
          {
            log.withName("token");
            log.withPair("type", token.kind.name());
            log.withPair("word", toDisplayText(word));
            log.withField("len", word.length());
            log.log(Level.FINEST, "tokenize");
          }

          token = new Token();
          word.setLength(0);
          state = TokenState.SEARCHING;
          quote = ' ';
          break;
        }

      }
    }

    return list.toArray(new Token[list.size()]);
  }

  private static int parseEscape(
    final StringBuilder word, int index, final String syntax)
  {
    if (index + 1 >= syntax.length())
    {
      word.append('\\');
      index += 1;
    }
    else
    {
      char escaped = syntax.charAt(index+1);
      switch (escaped)
      {
      case '0':
      case '1':
      case '2':
      case '3':
        {
          if ((index + 3 < syntax.length()) &&
              (((escaped >= '0') && (escaped <= '7'))) &&
               ((syntax.charAt(index+2) >= '0') && (syntax.charAt(index+2) <= '7')) &&
               ((syntax.charAt(index+3) >= '0') && (syntax.charAt(index+3) <= '7')))
          {
            word.append((char) (64 * (escaped - '0') + 8 * (syntax.charAt(index+2) - '0') + syntax.charAt(index+3) - '0'));
            index += 4;
            break;

          }

          index += 2;
          word.append(escaped);
          break;
        }

      case '\\':
      case '\'':
      case '"':
      case '`':
      case '?':
        {
          index += 2;
          word.append(escaped);
          break;
        }

      case 'a':
        {
          index += 2;
          word.append((char)7);
          break;
        }

      case 'b':
        {
          index += 2;
          word.append((char)8);
          break;
        }

      case 'f':
        {
          index += 2;
          word.append((char)12);
          break;
        }

      case 'n':
        {
          index += 2;
          word.append((char)10);
          break;
        }

      case 'r':
        {
          index += 2;
          word.append((char)13);
          break;
        }

      case 't':
        {
          index += 2;
          word.append((char)9);
          break;
        }

      case 'v':
        {
          index += 2;
          word.append((char)11);
          break;
        }

      case 'x':
      case 'X':
        {
          if ((index + 3 < syntax.length()) &&
              (ByteCodec.hexDigitValue(syntax.charAt(index+2)) > -1))
          {
            int one = ByteCodec.hexDigitValue(syntax.charAt(index+2));
            int two = ByteCodec.hexDigitValue(syntax.charAt(index+3));
            if (two > -1)
            {
              index += 4;
              word.append((char)(one * 16 + two));
              break;
            }
          }

          index += 2;
          word.append(escaped);
          break;
        }

      case 'u':
        {
          if ((index + 5 < syntax.length()) &&
              (ByteCodec.hexDigitValue(syntax.charAt(index+2)) > -1) &&
              (ByteCodec.hexDigitValue(syntax.charAt(index+3)) > -1) &&
              (ByteCodec.hexDigitValue(syntax.charAt(index+4)) > -1) &&
              (ByteCodec.hexDigitValue(syntax.charAt(index+5)) > -1))
          {
            int one = ByteCodec.hexDigitValue(syntax.charAt(index+2));
            int two = ByteCodec.hexDigitValue(syntax.charAt(index+3));
            int three = ByteCodec.hexDigitValue(syntax.charAt(index+4));
            int four = ByteCodec.hexDigitValue(syntax.charAt(index + 5));
            index += 6;
            word.append((char)(one * 4096 + two * 256 + three * 16 + four));
            break;
          }

          index += 2;
          word.append(escaped);
          break;
        }

      case 'U':
        {
          int character = -1;
          if ((index + 9 < syntax.length()))
          {
            character = 0;
            for (int k = 2; k <= 9; k += 1)
            {
              final int next = ByteCodec.hexDigitValue(syntax.charAt(index+k));
              if (next == -1)
              {
                character = -1;
                break;
              }

              character = character * 16 + next;
            }

            if (((character >= 0xD800) && (character <= 0xDFFF)) ||
                (character > 0x10FFFF))
            {
              character = -1;
            }
          }

          if (character == -1)
          {
            index += 2;
            word.append(escaped);
          }
          else
          {
            index += 10;
            if (character <= 0xFFFF)
            {
              word.append((char)character);
            }
            else
            {
              word.append((char)(0xD800 | ((character - 0x10000) >> 10)));
              word.append((char)(0xDC00 | (character & 0x3FF)));
            }
          }

          break;
        }

      default:
        {
          index += 2;
          word.append(escaped);
          break;
        }
      }
    }

    return(index);
  }

  private static String toDisplayText(final StringBuilder buffer)
  {
    StringBuilder result = new StringBuilder();

    for (int k = 0; k < buffer.length(); k += 1)
    {
      char character = buffer.charAt(k);
      if ((character >= 0x20) && (character < 0x7F))
      {
        result.append(character);
      }
      else
      {
        result.append('\u00AB');
        result.append(Integer.toHexString(character));
        result.append('\u00BB');
      }
    }

    return(result.toString());
  }

}

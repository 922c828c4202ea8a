package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Lista de campos recuperados a partir da tela aberta.
 */
public class ECLFieldList extends Vector<ECLField> {
	
	/**
     * Identificador de compatibilidade entre objetos desta classe.
     */
	private static final long serialVersionUID = 1L;
	
	private final ECLPS ps;
	private final ScreenBuffer screen;

	/**
	 * Cria a lista de campos da tela alvo da superficial de execucao.
	 *
	 * @param ps Superficie de execucao que contem os campos.
	 * @param screen Tela de trabalho associada a superficie de execucao.
	 */
	public ECLFieldList(ECLPS ps, ScreenBuffer screen) {
		this.ps = ps;
		this.screen = screen;
		refresh();
	}

	/**
	 * Cria a lista de campos da tela alvo da superficial de execucao.
	 *
	 * @param ps Superficie de execucao que contem os campos.
	 */
	public ECLFieldList(ECLPS ps) {
		this(ps, ps != null ? ps.getScreenBuffer() : null);
	}

	/**
	 * Recupera o campo da posicao desejada.
	 * @param pos Indice do campo na lista.
	 * @return Campo localizado na posicao ou null se o indice informado for invalido.
	 */
	public ECLField getField(int pos) {
		return pos >= 0 && pos < size() ? get(pos) : null;
	}

	public ECLField GetField(int pos) {
		return getField(pos);
	}

	/**
	 * Recupera a superficie de execucao associada a lista de campos.
	 * @return Instancia da superficie de execucao.
	 */
	public ECLPS getPS() {
		return ps;
	}

	/**
	 * Recupera a tela associada a lista de campos.
	 * @return Tela associada a lista de campos.
	 */
	public ScreenBuffer getScreenBuffer() {
		return screen;
	}

	/**
	 * Atualiza a lista de campos com os dados correntes da tela.
	 */
	public synchronized void refresh() {
		clear();
		if (screen == null || !screen.isFormatted()) {
			return;
		}
		// Field positions are linear cell indexes from 0 to rows*cols-1, so a field may run past
		// the last cell and continue at cell 0.
		int totalCells = screen.getRows() * screen.getCols();
		if (totalCells <= 0) {
			return;
		}
		// These are the attribute cells in ascending order. Each one opens a field that runs up to
		// the cell before the next attribute.
		List<Integer> attrs = new ArrayList<>();
		for (int i = 0; i < totalCells; ++i) {
			if (screen.getCell(i).isFieldAttribute()) {
				attrs.add(Integer.valueOf(i));
			}
		}
		if (attrs.isEmpty()) {
			return;
		}
		int count = attrs.size();
		for (int idx = 0; idx < count; ++idx) {
			int pos = attrs.get(idx).intValue();
			// The last attribute pairs with the first one, which closes the ring of fields across
			// the end of the buffer.
			int nextPos = attrs.get((idx + 1) % count).intValue();
			// A field's data starts just after its attribute cell. An attribute in the last cell
			// makes the field start at cell 0.
			int start = (pos + 1) % totalCells;
			int end = nextPos == 0 ? totalCells - 1 : nextPos - 1;
			// Example on 24x80 (1920 cells) with attributes at 5 and 1900: the first field is
			// 6..1899 with length 1894. The second is 1901..4 with length (1920-1900-1)+5 = 24. A
			// single attribute at 10 gives one field 11..9 of length 1919.
			int length = nextPos > pos ? nextPos - pos - 1 : (totalCells - pos - 1) + nextPos;
			byte attribute = screen.getCell(pos).fa;
			add(new ECLField(ps, pos, start, end, length, attribute));
		}
	}

	public void Refresh() {
		refresh();
	}

	/**
	 * Numero de campos na lista.
	 *
	 * @return Quantidade de campos mapeados na tela.
	 */
	public synchronized int getFieldCount() {
		return size();
	}

	public int GetFieldCount() {
		return getFieldCount();
	}

	/**
	 * Retorna uma copia da lista de campos.
	 *
	 * @return Lista imutavel de campos.
	 */
	public synchronized List<ECLField> getFields() {
		return Collections.unmodifiableList(new ArrayList<>(this));
	}

	public List<ECLField> GetFields() {
		return getFields();
	}

	/**
	 * Recupera o primeiro campo mapeado.
	 *
	 * @return Primeiro campo ou null se nao houver campos.
	 */
	public synchronized ECLField getFirstField() {
		if (isEmpty()) {
			return null;
		}
		return get(0);
	}

	public ECLField GetFirstField() {
		return getFirstField();
	}

	/**
	 * Obtem o proximo campo apos o especificado.
	 *
	 * @param field Campo base.
	 * @return Proximo campo ou null se nao existir.
	 */
	public synchronized ECLField getNextField(ECLField field) {
		if (field == null || isEmpty()) {
			// A null base field gives the first field. This lets callers walk the list starting
			// from null.
			return getFirstField();
		}
		for (int i = 0; i < size(); ++i) {
			ECLField candidate = get(i);
			// A field counts as found if it is equal to the base field or has the same start. This
			// lets a field from an earlier refresh still be located.
			if (candidate.equals(field) || candidate.getStart() == field.getStart()) {
				if (i + 1 < size()) {
					return get(i + 1);
				}
				// The last field has no next one and the walk does not wrap. getPreviousField does
				// wrap.
				return null;
			}
		}
		return null;
	}

	public ECLField GetNextField(ECLField field) {
		return getNextField(field);
	}

	/**
	 * Localiza o campo que contem a posicao fornecida.
	 *
	 * @param pos Posicao linear na tela.
	 * @return Campo correspondente ou null.
	 */
	public synchronized ECLField findField(int pos) {
		if (isEmpty() || screen == null) {
			return null;
		}
		int totalCells = screen.getRows() * screen.getCols();
		if (totalCells <= 0) {
			return null;
		}
		// Any int position is wrapped into 0..totalCells-1, negative values included. For example,
		// -1 becomes the last cell.
		int target = pos % totalCells;
		target = target < 0 ? target + totalCells : target;
		for (ECLField field : this) {
			int start = field.getStart();
			int end = field.getEnd();
			if (start <= end) {
				if (target >= start && target <= end) {
					return field;
				}
			} else {
				if (target >= start || target <= end) {
					return field;
				}
			}
		}
		return null;
	}

	public ECLField FindField(int pos) {
		return findField(pos);
	}

	/**
	 * Localiza o campo que contem a linha/coluna especificadas.
	 *
	 * @param row Linha (0-index).
	 * @param col Coluna (0-index).
	 * @return Campo correspondente ou null.
	 */
	public ECLField findField(int row, int col) {
		if (screen == null) {
			return null;
		}
		// Row and column are not range-checked. An out-of-range column spills into the next row,
		// and the final position is then wrapped by findField(int).
		int pos = row * screen.getCols() + col;
		return findField(pos);
	}

	public ECLField FindField(int row, int col) {
		return findField(row, col);
	}

	/**
	 * Obtem o campo anterior ao especificado.
	 *
	 * @param field Campo base.
	 * @return Campo anterior ou null caso nao exista.
	 */
	public synchronized ECLField getPreviousField(ECLField field) {
		if (field == null || isEmpty()) {
			return null;
		}
		for (int i = 0; i < size(); ++i) {
			ECLField candidate = get(i);
			if (candidate.equals(field) || candidate.getStart() == field.getStart()) {
				if (i > 0) {
					return get(i - 1);
				}
				// The first field's previous one wraps to the last field, which differs from
				// getNextField.
				return get(size() - 1);
			}
		}
		return null;
	}

	public ECLField GetPreviousField(ECLField field) {
		return getPreviousField(field);
	}

	/**
	 * Procura um campo a partir de uma posicao absoluta.
	 *
	 * @param pos Posicao linear com base no buffer de ecra.
	 * @return Campo encontrado ou null.
	 */
	public ECLField findFieldAt(int pos) {
		return findField(pos);
	}

	public ECLField FindFieldAt(int pos) {
		return findFieldAt(pos);
	}

	/**
	 * Procura um campo a partir de uma linha/coluna.
	 */
	public ECLField findFieldAt(int row, int col) {
		return findField(row, col);
	}

	public ECLField FindFieldAt(int row, int col) {
		return findFieldAt(row, col);
	}

	/**
	 * Localiza o campo anterior relativo a uma posicao.
	 */
	public synchronized ECLField findPrevField(int pos) {
		ECLField field = findField(pos);
		if (field == null) {
			return null;
		}
		return getPreviousField(field);
	}

	public ECLField FindPrevField(int pos) {
		return findPrevField(pos);
	}

	/**
	 * Localiza o proximo campo relativo a uma posicao.
	 */
	public synchronized ECLField findNextField(int pos) {
		ECLField field = findField(pos);
		if (field == null) {
			return null;
		}
		return getNextField(field);
	}

	public ECLField FindNextField(int pos) {
		return findNextField(pos);
	}

	/**
	 * Procura um campo que contenha determinado texto, a partir do primeiro
	 * campo iniciado na posicao informada e continuando do inicio da lista.
	 *
	 * @param text Trecho de texto a buscar.
	 * @param start Posicao inicial da busca.
	 * @return Campo que contenha o texto ou null.
	 */
	public synchronized ECLField findField(String text, int start) {
		if (text == null || text.isEmpty() || isEmpty()) {
			return null;
		}
		int totalCells = screen.getRows() * screen.getCols();
		if (totalCells <= 0) {
			return null;
		}
		int normalizedStart = start % totalCells;
		normalizedStart = normalizedStart < 0 ? normalizedStart + totalCells : normalizedStart;
		// If no field starts at or after the position, index stays 0 and the search covers the
		// whole list in order.
		int index = 0;
		for (int i = 0; i < size(); ++i) {
			if (get(i).getStart() >= normalizedStart) {
				index = i;
				break;
			}
		}
		for (int i = index; i < size(); ++i) {
			ECLField field = get(i);
			if (field.getText().contains(text)) {
				return field;
			}
		}
		// The search wraps around to the fields before the starting one, so every field is checked
		// at most once.
		for (int i = 0; i < index; ++i) {
			ECLField field = get(i);
			if (field.getText().contains(text)) {
				return field;
			}
		}
		return null;
	}

	public ECLField FindField(String text, int start) {
		return findField(text, start);
	}

	/**
	 * Avalia se o campo corresponde aos atributos fornecidos.
	 * Os bits baixos exigem o atributo; os bits altos exigem a sua ausencia.
	 *
	 * @param field Campo a ser testado.
	 * @param attrib Atributos desejados.
	 * @return true se o campo corresponder.
	 */
	public boolean matchAttributes(ECLField field, int attrib) {
		if (field == null) {
			return false;
		}
		// Zero sets no requirement and matches any non-null field.
		if (attrib == 0) {
			return true;
		}
		boolean result = true;
		// For each property, the low bit is checked first and the matching high bit is ignored
		// when both are set. Bits 0x4 and 0x8 are not checked.
		if ((attrib & 0x1) == 0x1) {
			result &= field.IsModified();
		} else if ((attrib & 0x100) == 0x100) {
			result &= !field.IsModified();
		}
		// Note the polarity: 0x2 requires a non-numeric field and 0x200 requires a numeric one.
		if ((attrib & 0x2) == 0x2) {
			result &= !field.IsNumeric();
		} else if ((attrib & 0x200) == 0x200) {
			result &= field.IsNumeric();
		}
		if ((attrib & 0x10) == 0x10) {
			result &= field.IsHighIntensity();
		} else if ((attrib & 0x1000) == 0x1000) {
			result &= !field.IsHighIntensity();
		}
		if ((attrib & 0x20) == 0x20) {
			result &= field.IsProtected();
		} else if ((attrib & 0x2000) == 0x2000) {
			result &= !field.IsProtected();
		}
		if ((attrib & 0x40) == 0x40) {
			result &= field.IsDisplay();
		} else if ((attrib & 0x4000) == 0x4000) {
			result &= !field.IsDisplay();
		}
		if ((attrib & 0x80) == 0x80) {
			result &= field.IsPenDetectable();
		} else if ((attrib & 0x8000) == 0x8000) {
			result &= !field.IsPenDetectable();
		}
		return result;
	}

	public boolean MatchAttributes(ECLField field, int attrib) {
		return matchAttributes(field, attrib);
	}

	/**
	 * Localiza o proximo campo que satisfaca os atributos e ocorra apos um campo inicial.
	 *
	 * @param attr Atributos desejados.
	 * @param from Campo inicial.
	 * @return Campo encontrado ou null.
	 */
	public synchronized ECLField locateField(int attr, ECLField from) {
		if (isEmpty()) {
			return null;
		}
		int startIndex = 0;
		// With a null start field the search begins at the first field. Otherwise it begins after
		// it.
		if (from != null) {
			// This looks up the field with equals, not by start position as getNextField does. A
			// start field that is not in the list, or is the last field, gives null.
			int index = indexOf(from);
			if (index < 0 || index + 1 >= size()) {
				return null;
			}
			startIndex = index + 1;
		}
		for (int i = startIndex; i < size(); ++i) {
			ECLField candidate = get(i);
			if (matchAttributes(candidate, attr)) {
				return candidate;
			}
		}
		return null;
	}

	public ECLField LocateField(int attr, ECLField from) {
		return locateField(attr, from);
	}

	/**
	 * Le o plano indicado da tela inteira para um buffer temporario.
	 *
	 * @param plane Plano desejado.
	 */
	public synchronized void copyPlanes(int plane) {
		if (ps == null || screen == null) {
			return;
		}
		int length = screen.getRows() * screen.getCols();
		char[] buffer = new char[length];
		ps.getPlane(plane, buffer, 0, length);
	}

	public void CopyPlanes(int plane) {
		copyPlanes(plane);
	}
}
